// Stand-in for the host platform's API: the status a bill form opens in.
package kd.bos.bill;

public enum OperationStatus { ADDNEW, EDIT, VIEW }
