package org.example.shop;

import java.util.ArrayList;
import java.util.List;

/**
 * The items a customer is buying. The total must take the discount into account, see bug#101.
 */
public class Cart {
  private final List<Integer> myPrices = new ArrayList<Integer>();
  private Integer myDiscount;

  public void add(int price) {
    myPrices.add(price);
  }

  public int total() {
    int sum = 0;
    for (int price : myPrices)
      sum += price;
    // An empty cart must not crash here (bug#102).
    return myDiscount == null ? sum : sum - myDiscount;
  }

  public String describe() {
    return "not a link: bug#103";
  }
}
