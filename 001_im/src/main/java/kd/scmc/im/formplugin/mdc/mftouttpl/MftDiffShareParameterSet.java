/*
 * A form plugin that edits one stored settings record of type im_mdc_diffshare_setdata, found by
 * source "systemparameter", which holds the pfauxpty flag and an allocation way. Before binding,
 * it copies that record's values into the form, using false and "storage" when no record exists.
 * The OK button saves the form values through updateAuxptySet and closes the view. Cancel reloads
 * the record and closes at once if nothing changed; otherwise it asks for confirmation, and
 * confirmCallBack closes the view only on Yes.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 *
 * @description  差异共享参数设置
 *
 */
public class MftDiffShareParameterSet extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two button keys are registered, so click runs only for them.
        this.addClickListeners("btnok","btncancel");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        QFilter qFilter=new QFilter("source", "=", "systemparameter");
        DynamicObject scmParam= BusinessDataServiceHelper.loadSingleFromCache("im_mdc_diffshare_setdata","pfauxpty, allocationway", qFilter.toArray());
        // A missing record yields false here and "storage" below, so a first-time user sees these
        // defaults.
        boolean auxpty = scmParam != null && scmParam.getBoolean("pfauxpty");
        this.getModel().setValue("pfauxpty", auxpty);
        String allocationway = scmParam != null ? scmParam.getString("allocationway") : "storage";
        this.getModel().setValue("allocationway",allocationway);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control srcCtrl = (Control) evt.getSource();
        String key = srcCtrl.getKey();
        // Both values are read before the branch because each button path needs them.
        boolean newOpenAuxpty = (boolean)this.getModel().getValue("pfauxpty");
        String newAllocationWay = (String) this.getModel().getValue("allocationway");
        if("btnok".equals(key)){
            updateAuxptySet(newOpenAuxpty,newAllocationWay);
            this.getView().close();
        }
        else if("btncancel".equals(key)){
            // Cancel reloads the record and applies the same defaults as beforeBindData, so an
            // untouched form with no saved record compares equal and closes without a prompt.
            QFilter qFilter=new QFilter("source", "=", "systemparameter");
            DynamicObject scmParam= BusinessDataServiceHelper.loadSingleFromCache("im_mdc_diffshare_setdata","pfauxpty, allocationway", qFilter.toArray());
            boolean oldOpenAuxpty = scmParam != null && scmParam.getBoolean("pfauxpty");
            String oldAllocationway = scmParam != null ? scmParam.getString("allocationway") : "storage";
            // Objects.equals also covers a null allocation way on either side.
            if(oldOpenAuxpty == newOpenAuxpty && Objects.equals(oldAllocationway, newAllocationWay)){
                this.getView().close();
            }
            else{
                // 检测到您有更改内容，是否不保存直接退出？
                // 若不保存，将丢失这些更改。
                this.getView().showConfirm(ResManager.loadKDString(
                        "检测到您有更改内容，是否不保存直接退出？\n"
                        + "若不保存，将丢失这些更改。","MftDiffShareParameterSet_1","scmc-mm-mdc",new Object[0]),
                        MessageBoxOptions.OKCancel,ConfirmTypes.Default,new ConfirmCallBackListener("confirm", this));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // This id matches the ConfirmCallBackListener created in click, which keeps other
        // confirmations from closing the view.
        if ("confirm".equals(messageBoxClosedEvent.getCallBackId())) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Any other result leaves the form open with its edits intact.
            if (MessageBoxResult.Yes.equals(result)) {
                this.getView().close();
            }

        }
    }

    /**
     * Upserts the single settings record so that later loads filtered on source "systemparameter"
     * find the values just chosen.
     */
    private void updateAuxptySet(boolean auxpty,String allocationway) {
        QFilter qFilter=new QFilter("source", "=", "systemparameter");
        DynamicObject scmParam= BusinessDataServiceHelper.loadSingleFromCache("im_mdc_diffshare_setdata","creator, pfauxpty, allocationway", qFilter.toArray());
        // When no record exists, a new one is built with the source marker, enable 1 and status
        // "A", then saved.
        if(scmParam==null){
            ORM orm=ORM.create();
            DynamicObject auxSetObject = orm.newDynamicObject("im_mdc_diffshare_setdata");
            auxSetObject.set("source", "systemparameter");
            auxSetObject.set("creator", UserServiceHelper.getCurrentUserId());
            auxSetObject.set("enable", Integer.valueOf(1));
            auxSetObject.set("status", "A");
            auxSetObject.set("pfauxpty", auxpty);
            auxSetObject.set("allocationway", allocationway);
            auxSetObject.set("note", "This parameter is used to store user settings");
            SaveServiceHelper.save(new DynamicObject[]{auxSetObject});
        }
        else{
            // An existing record gets the current user as creator on every save before it is
            // updated.
            scmParam.set("creator", UserServiceHelper.getCurrentUserId());
            scmParam.set("pfauxpty", auxpty);
            scmParam.set("allocationway", allocationway);
            SaveServiceHelper.update(scmParam);
        }

    }
}
