package dev.obravia.app.sternwaycore;

public final class R {
  private R() {}
}
