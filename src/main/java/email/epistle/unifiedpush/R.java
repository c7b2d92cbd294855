package email.epistle.unifiedpush;

public final class R {
  private R() {}
}
