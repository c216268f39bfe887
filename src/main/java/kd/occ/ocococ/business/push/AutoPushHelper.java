package kd.occ.ocococ.business.push;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Pushes one bill into the target entity and runs an operation (e.g. audit) on the new bills. A
 * push that makes nothing (e.g. the lines are already pushed) is not an error, since callers may
 * push a bill again: it returns no ids. A failing operation throws the host's KDBizException.
 */
public final class AutoPushHelper {
    private AutoPushHelper() {
    }

    /** The ids of the new target bills. */
    public static List<Object> autoPushBill(Object pk, String srcEntity, String tgtEntity, String opKey) {
        List<ListSelectedRow> rows = new ArrayList<>(1);
        rows.add(new ListSelectedRow(pk, Boolean.TRUE));
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(new PushArgs(srcEntity, tgtEntity, rows));
        // A failed push, or one that made no bill, returns an immutable empty list and runs no
        // operation.
        if (!result.isSuccess() || result.getTargetBillIds() == null || result.getTargetBillIds().isEmpty()) {
            return Collections.emptyList();
        }
        List<Object> ids = new ArrayList<>(result.getTargetBillIds());
        // The ids are copied to a new list, so the caller may change the returned list. With a
        // blank opKey, the new bills are only saved.
        if (opKey != null && !opKey.isEmpty()) {
            OperationServiceHelper.executeOperate(opKey, tgtEntity, ids.toArray());
        }
        return ids;
    }
}
