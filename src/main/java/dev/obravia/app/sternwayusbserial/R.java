package dev.obravia.app.sternwayusbserial;

public final class R {
  private R() {}
}
