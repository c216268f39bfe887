// Stand-in for the host platform's API: the outcome of a push for one source bill.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final String failMessage;

    public SourceBillReport(String failMessage) {
        this.failMessage = failMessage;
    }

    /** "" when the bill was pushed. */
    public String getFailMessage() {
        return failMessage;
    }
}
