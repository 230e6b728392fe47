/*
 * Picks user-facing strings from the JVM default locale on every call, so a locale change applies
 * to the next call. Chinese gets traditional or simplified text, and every other language gets
 * English. The private zh and hant checks hold all the locale logic, and the public helpers
 * combine them.
 */
package com.tallano.appleconnect;

import java.util.Locale;

public final class UiText {
  private UiText() {}

  public static String chinese(String traditional, String simplified) {
    return hant() ? traditional : simplified;
  }

  public static String three(String traditional, String simplified, String english) {
    return zh() ? chinese(traditional, simplified) : english;
  }

  public static String appName() {
    if (!"zh".equalsIgnoreCase(Locale.getDefault().getLanguage())) return "Nearbo";
    return hant() ? "近連" : "近连";
  }

  public static String nearboTypeName(String type) {
    // Matching ignores case, but the default branch echoes the caller's own spelling. Null and
    // empty both give plain "Nearbo".
    String value = type == null ? "" : type.toLowerCase(Locale.ROOT);
    switch (value) {
      case "phone":
        return zh() ? chinese("手機 · Nearbo", "手机 · Nearbo") : "Phone · Nearbo";
      case "pc":
        return zh() ? chinese("電腦 · Nearbo", "电脑 · Nearbo") : "Computer · Nearbo";
      case "tablet":
        return zh() ? chinese("平板 · Nearbo", "平板 · Nearbo") : "Tablet · Nearbo";
      case "watch":
        return zh() ? chinese("手錶 · Nearbo", "手表 · Nearbo") : "Watch · Nearbo";
      case "car":
        return zh() ? chinese("車機 · Nearbo", "车机 · Nearbo") : "Car · Nearbo";
      case "tv":
        return tvName();
      default:
        return value.isEmpty() ? "Nearbo" : type + " · Nearbo";
    }
  }

  public static String tvName() {
    if (!zh()) return "Nearbo TV";
    return hant() ? "近連 TV" : "近连 TV";
  }

  private static boolean zh() {
    return "zh".equalsIgnoreCase(Locale.getDefault().getLanguage());
  }

  private static boolean hant() {
    Locale locale = Locale.getDefault();
    String script = locale.getScript();
    boolean hant = "Hant".equalsIgnoreCase(script);
    // A script subtag wins when present, so zh-Hans-TW stays simplified. Only without a script
    // does the region decide, which makes zh-TW, zh-HK and zh-MO traditional.
    if (script.isEmpty()) {
      String country = locale.getCountry();
      hant = "TW".equalsIgnoreCase(country)
          || "HK".equalsIgnoreCase(country)
          || "MO".equalsIgnoreCase(country);
    }
    return hant;
  }
}
