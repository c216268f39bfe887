// Stand-in for the host platform's API: the outcome of a push for one source bill.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final Object billId;
    private final String billNo;
    private final String failMessage;

    public SourceBillReport(Object billId, String billNo, String failMessage) {
        this.billId = billId;
        this.billNo = billNo;
        this.failMessage = failMessage;
    }

    /** "" when the bill was pushed. */
    public String getFailMessage() {
        return failMessage;
    }

    @Override
    public String toString() {
        return billNo + (failMessage.isEmpty() ? ": ok" : ": " + failMessage);
    }
}
