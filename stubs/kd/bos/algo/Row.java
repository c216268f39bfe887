// Stand-in for the host platform's API: one row of a DataSet.
package kd.bos.algo;

public interface Row {
    Object get(String field);
}
