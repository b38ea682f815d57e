/**
 * Stand-in for the phone operator's billing service (not rebuilt). It never charges and always
 * answers unpaid: advance() reports whether the payment went through. Only tests set paid.
 */
public final class PaymentChecker {
    public int cursor = 0;
    public int total = 1;
    boolean paid = false;

    public boolean advance() {
        return paid;
    }

    public void restart() {
        cursor = 0;
    }
}
