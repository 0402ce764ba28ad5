/*
 * Drives the link-type edit form through its text fields and checks the message it shows for each
 * mix of pattern, address and sample text. With valid input the message is the address built from
 * the sample.
 */
package com.almworks.tracklink;

import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.settings.RefTypeEditForm;
import com.almworks.tracklink.settings.wizards.PatternSettingsWizard;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import idea.standin.HostFixture;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RefTypeEditFormTest {
  @Test
  public void theResultTellsWhatIsWrongWithThePatterns() {
    RefTypeEditForm form = new RefTypeEditForm(new CodeLinkType(), new PatternSettingsWizard[0]);
    // Fields are used by index: pattern, address, sample text, then the result field that the form
    // fills in.
    List<JTextField> fields = HostFixture.find(form.getCenterPanel(), JTextField.class);
    // Each row holds a pattern, an address, a sample and the expected result. Each error is tried
    // with the fields before it valid; for example $2 fails because bug#(\d+) has only one group.
    String[][] cases = {
      {"", "x", "", "Enter a link pattern"},
      {"bug#(\\d+)", "", "", "Enter the issue address"},
      {".*", "x", "", "The link pattern would match almost anything"},
      {"bug #(\\d+)", "x", "", "Use \\s instead of spaces in the link pattern"},
      {"bug#(\\d+", "x", "", "The link pattern is not a valid regular expression"},
      {"bug#(\\d+)", "http://b.org/$2", "bug#4", "The address refers to a group the pattern does not have"},
      {"bug#(\\d+)", "http://b.org/$1", "bug 4", "The text does not match the pattern"},
      {"bug#(\\d+)", "http://b.org/$1", "bug#4", "http://b.org/4"}};
    List<String> results = new ArrayList<String>();
    for (String[] c : cases) {
      fields.get(0).setText(c[0]);
      fields.get(1).setText(c[1]);
      fields.get(2).setText(c[2]);
      // The result is read right after the texts are set, so the form must update it on each edit
      // without further prompting.
      results.add(fields.get(3).getText());
    }
    List<String> expected = new ArrayList<String>();
    for (String[] c : cases)
      expected.add(c[3]);
    assertEquals(expected, results);
  }
}
