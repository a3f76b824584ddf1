package dev.obravia.app.sternwayterminalinput;

public final class R {
  private R() {}
}
