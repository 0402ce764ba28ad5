package org.example.shop;

/* Checkout steps. The delivery date is SHOP-7. */
public class Checkout {
  private final Cart myCart;

  public Checkout(Cart cart) {
    myCart = cart;
  }

  public int run() {
    return myCart.total(); // bug#102 starts here
  }
}
