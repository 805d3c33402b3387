// Stand-in for the host platform (kd.bos): a shown form: its model, controls and what it is asked to show.
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
	IDataModel getModel();

	<T extends Control> T getControl(String key);

	PageCache getPageCache();

	FormShowParameter getFormShowParameter();

	void showForm(FormShowParameter parameter);

	void showMessage(String msg);

	void showTipNotification(String msg);

	void showTipNotification(String msg, Integer millis);

	void showSuccessNotification(String msg);

	void showErrMessage(String detail, String msg);

	void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

	void setStatus(OperationStatus status);

	void cacheFormShowParameter();

	void updateView();

	void updateView(String key);

	void returnDataToParent(Object data);

	void close();
}
