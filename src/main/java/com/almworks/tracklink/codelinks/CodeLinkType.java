/*
 * Pairs a search regex, kept by the IndexPattern base, with a replacement template that turns a
 * match into a URL, and offers the reverse mapping from such a URL back to its visible text. Both
 * setters clear myInverseDone. While that flag is clear, getVisualID rebuilds the inverted pattern
 * and replacement from the two current patterns before matching. Equality and toString use only
 * the two pattern strings.
 */
package com.almworks.tracklink.codelinks;

import com.almworks.tracklink.util.Utils;
import com.almworks.util.Log;
import com.almworks.util.PatternInversion;
import com.intellij.openapi.util.Comparing;
import com.intellij.psi.search.IndexPattern;
import com.intellij.util.xmlb.annotations.Property;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class CodeLinkType extends IndexPattern {
  @Property
  private String myReplacePattern;
  private transient boolean myInverseDone = false;
  private transient Pattern myInversePattern = null;
  private transient String myInverseReplacement = null;

  public CodeLinkType() {
    this("", "");
  }

  public CodeLinkType(@NotNull String searchPattern, @NotNull String replacePattern) {
    super(searchPattern, true);
    setReplacePattern(replacePattern);
  }

  @NotNull
  public String getReplacePattern() {
    //noinspection ConstantConditions
    return myReplacePattern;
  }

  public void setReplacePattern(String pat) {
    assert pat != null;
    myReplacePattern = pat;
    // Changing the template invalidates the inversion built from the old one.
    myInverseDone = false;
  }

  @Override
  public void setPatternString(String patternString) {
    super.setPatternString(patternString);
    // Changing the search pattern likewise invalidates the inversion.
    myInverseDone = false;
  }

  @Override
  public boolean equals(Object obj) {
    if(this == obj) return true;
    if(!(obj instanceof CodeLinkType)) return false;
    CodeLinkType t = (CodeLinkType) obj;
    return Utils.equals(t.getPatternString(), getPatternString()) && Utils.equals(t.getReplacePattern(), getReplacePattern());
  }

  @Override
  public int hashCode() {
    int i = 29 * super.hashCode() + Comparing.hashcode(getPatternString());
    i = 29 * i + Comparing.hashcode(myReplacePattern);
    return i;
  }

  @Override
  public String toString() {
    return "CodeLinkType{pattern=[" + getPatternString() + "], url=[" + myReplacePattern + "]}";
  }

  /**
   * Maps a URL produced by this type back to the text it came from: the inverted regex must match
   * the whole URL, and the inverted replacement then rebuilds the text. It returns null when
   * inversion is impossible, when the inverted regex fails to compile (logged), or when the URL
   * does not match.
   */
  public synchronized String getVisualID(String url) {
    if(!myInverseDone) {
      try {
        // Both results are cleared first, so a failed inversion leaves them null and the method
        // falls through to return null.
        myInversePattern = null;
        myInverseReplacement = null;
        PatternInversion inv = new PatternInversion(getPatternString(), getReplacePattern());
        inv.invert();
        try {
          myInversePattern = Pattern.compile(inv.getInvertedPattern());
          myInverseReplacement = inv.getInvertedReplacement();
        } catch(Exception e) {
          Log.warn("bad result of pattern inversion (" + inv.getInvertedPattern() + ")");
        }
      } catch(PatternInversion.InversionImpossibleException ex) {
        // do nothing
      }
    }

    if(myInversePattern != null && myInverseReplacement != null) {
      Matcher matcher = myInversePattern.matcher(url);
      // matches() needs the entire URL to fit the pattern; a URL that only contains a matching
      // part gives null.
      if(matcher.matches()) {
        return matcher.replaceAll(myInverseReplacement);
      }
      return null;
    }
    return null;
  }
}
