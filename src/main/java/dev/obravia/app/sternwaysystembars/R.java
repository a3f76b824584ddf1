package dev.obravia.app.sternwaysystembars;

public final class R {
  private R() {}
}
