/*
 * Reads an org's base currency and exchange-rate table from its bos_org record, and looks up the
 * rate between two currencies in a table as of a date. getExChangeRate loads every bd_exrate row
 * for that table and currency pair with an effect date on or before the date. It keeps the row
 * with the latest effect date.
 */
package kd.occ.ocbase.business.helper.changemodel;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * Currencies of an org: its bos_org record's "basecurrency" and "exratetable". Rates are bd_exrate
 * records (exratetable, orgcur = from, cur = to, excval, effectdate); the latest one effective on
 * the date applies, null when none.
 */
public final class CurrencyHelper {
    private CurrencyHelper() {
    }

    public static DynamicObject getCurrency(long orgId) {
        return DynamicObjectUtils.getDynamicObject(BusinessDataServiceHelper.loadSingle(orgId, "bos_org"), "basecurrency");
    }

    public static DynamicObject getExRateTable(long orgId) {
        return DynamicObjectUtils.getDynamicObject(BusinessDataServiceHelper.loadSingle(orgId, "bos_org"), "exratetable");
    }

    public static BigDecimal getExChangeRate(Long fromCurId, Long toCurId, Long exRateTableId, Date date) {
        // The same currency gives one with no query; a null from-currency skips this shortcut and
        // is queried.
        if (fromCurId != null && fromCurId.equals(toCurId)) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and(new QFilter("orgcur", "=", fromCurId))
                .and(new QFilter("cur", "=", toCurId)).and(new QFilter("effectdate", "<=", date));
        DynamicObject latest = null;
        for (DynamicObject rate : BusinessDataServiceHelper.load("bd_exrate", "excval,effectdate", filter.toArray())) {
            // Only a strictly later date replaces the kept row, so among rows that share the
            // latest date the first one loaded wins.
            if (latest == null || rate.getDate("effectdate").after(latest.getDate("effectdate"))) {
                latest = rate;
            }
        }
        // Null when no row is effective yet on that date.
        return latest == null ? null : latest.getBigDecimal("excval");
    }
}
