// Stand-in for the host platform's API: the model behind a list.
package kd.bos.list;

public interface IListModel {
    String getEntityId();
}
