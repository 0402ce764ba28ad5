// Part of the host stand-in (stubs/): openapi's ModalityState creates its NON_MODAL state from this
// IDE class by name. The host stand-in has one modality, which dominates none.
package com.intellij.openapi.application.impl;

import com.intellij.openapi.application.ModalityState;

public class ModalityStateEx extends ModalityState {
  public boolean dominates(ModalityState anotherState) {
    return false;
  }
}
