package email.epistle.bcrypt;

public final class R {
  private R() {}
}
