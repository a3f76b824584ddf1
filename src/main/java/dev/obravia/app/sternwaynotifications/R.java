package dev.obravia.app.sternwaynotifications;

public final class R {
  private R() {}
}
