package dev.obravia.app.sternwayshareintent;

public final class R {
  private R() {}
}
