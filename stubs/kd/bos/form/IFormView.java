// Stand-in for the host platform's API: an open form as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    String getPageId();
    IDataModel getModel();
    FormShowParameter getFormShowParameter();
    <T> T getControl(String key);
    void setVisible(Boolean visible, String... keys);
    void setEnable(Boolean enable, String... keys);
    void setEnable(Boolean enable, int row, String... keys);
    void setMustInput(String key, boolean must);
    boolean isMustInput(String key);
    void showTipNotification(String msg);
    void showMessage(String msg);
    void showForm(FormShowParameter parameter);
    void returnDataToParent(Object data);
    void close();
    void updateView();
    void updateView(String key);
    void updateControlMetadata(String key, Map<String, Object> meta);
    boolean invokeOperation(String operateKey);
    IPageCache getPageCache();
}
