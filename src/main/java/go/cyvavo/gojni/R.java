package go.cyvavo.gojni;

public final class R {
    private R() {
    }
}
