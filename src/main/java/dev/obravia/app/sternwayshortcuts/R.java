package dev.obravia.app.sternwayshortcuts;

public final class R {
  private R() {}
}
