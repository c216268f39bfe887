// Stand-in for the host platform's API: runs a bill operation without a form (minimal version by the forms
// helper until the conversion/write-back stand-in replaces it: no write-back yet).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {

    public static Object executeOperate(String opKey, String entity, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            switch (opKey) {
                case "submit":
                    bill.set("billstatus", "B");
                    DataStore.save(bill);
                    break;
                case "audit":
                    bill.set("billstatus", "C");
                    DataStore.save(bill);
                    break;
                case "delete":
                    DataStore.remove(entity, bill.getPkValue());
                    break;
                default:
                    DataStore.save(bill);
            }
        }
        return bills;
    }

    public static Object executeOperate(String opKey, String entity, Object[] pks) {
        DynamicObject[] bills = new DynamicObject[pks.length];
        for (int i = 0; i < pks.length; i++) {
            bills[i] = DataStore.get(entity, pks[i]);
            if (bills[i] == null) {
                throw new KDBizException("No " + entity + " with id " + pks[i]);
            }
        }
        return executeOperate(opKey, entity, bills);
    }
}
