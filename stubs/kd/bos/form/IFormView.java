// Stand-in for the host platform's form view (kd.bos): what a form shows.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer duration);

    void showTipNotification(String message, Integer duration);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue);

    void showOperationResult(OperationResult result);

    void showLoading(LocaleString message);

    void showLoading(LocaleString message, int duration);

    void hideLoading();

    void hideLoading(boolean immediately);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void refresh();

    void close();

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    void addClientCallBack(String name);

    void addClientCallBack(String name, int milliseconds);

    OperationResult invokeOperation(String operateKey);

    <T> T getControl(String key);

    <T> T getService(Class<T> type);

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    String getPageId();

    String getEntityId();

    IPageCache getPageCache();

    IDataModel getModel();
}
