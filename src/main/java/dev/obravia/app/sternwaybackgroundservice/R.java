package dev.obravia.app.sternwaybackgroundservice;

public final class R {
  private R() {}
}
