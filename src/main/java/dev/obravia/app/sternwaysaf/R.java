package dev.obravia.app.sternwaysaf;

public final class R {
  private R() {}
}
