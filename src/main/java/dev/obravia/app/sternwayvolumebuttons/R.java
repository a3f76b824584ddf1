package dev.obravia.app.sternwayvolumebuttons;

public final class R {
  private R() {}
}
