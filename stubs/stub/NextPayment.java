// Shared by the payment stand-ins of stubs/: a payment is unpaid unless a test's own call made the next one paid.
package stub;

public final class NextPayment {
    private boolean paid = false;

    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** Whether this payment is paid; the payment after it is unpaid again. */
    public synchronized boolean take() {
        boolean taken = paid;
        paid = false;
        return taken;
    }
}
