/*
 * Converts a quantity from one measurement unit to another for a material. calculateDestQty gets a
 * rate from rate(), which reads rows through storedRate: first the material's own rows, then the
 * general rows stored with material 0. Each pass tries the requested direction first and then the
 * reversed direction, inverting that rate. The product is then scaled to the target unit's
 * precision. When no rate is found, the call throws a business exception that names both units.
 */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * Unit conversion by the rates of bd_measureunitconv (material, fromunit, tounit, rate: one from-unit
 * is rate to-units); a rate stored the other way round is used inverted. The material's own rate
 * wins over a general one (no material). The result is rounded half-up to the target unit's
 * "precision".
 */
public final class UnitConvertHelper {
    private UnitConvertHelper() {
    }

    public static BigDecimal calculateDestQty(BigDecimal qty, long materialId, long fromUnitId, long toUnitId) {
        // A null quantity stays null, and equal units return the quantity untouched, at its own
        // scale and with no lookup.
        if (qty == null || fromUnitId == toUnitId) {
            return qty;
        }
        BigDecimal rate = rate(materialId, fromUnitId, toUnitId);
        if (rate == null) {
            throw new KDBizException(String.format("计量单位【%s】到【%s】没有换算关系。", unitName(fromUnitId), unitName(toUnitId)));
        }
        DynamicObject toUnit = BusinessDataServiceHelper.loadSingle(toUnitId, "bd_measureunits");
        // Example: 3 boxes at a rate of 12 pieces per box give 36 with precision 0, or 36.00 with
        // precision 2.
        return qty.multiply(rate).setScale(DynamicObjectUtils.getInt(toUnit, "precision"), RoundingMode.HALF_UP);
    }

    private static BigDecimal rate(long materialId, long fromUnitId, long toUnitId) {
        // Material-specific rows are searched before the rows stored with material 0.
        for (long material : new long[] {materialId, 0L}) {
            BigDecimal rate = storedRate(material, fromUnitId, toUnitId);
            if (rate != null) {
                return rate;
            }
            rate = storedRate(material, toUnitId, fromUnitId);
            if (rate != null) {
                // A reversed row is inverted to ten decimals: converting pieces to boxes with only
                // a box-to-piece rate of 12 stored uses 1/12 = 0.0833333333.
                return BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP);
            }
        }
        return null;
    }

    private static BigDecimal storedRate(long materialId, long fromUnitId, long toUnitId) {
        QFilter filter = new QFilter("material", "=", materialId).and(new QFilter("fromunit", "=", fromUnitId))
                .and(new QFilter("tounit", "=", toUnitId));
        DynamicObject row = QueryServiceHelper.queryOne("bd_measureunitconv", "rate", filter.toArray());
        BigDecimal rate = DynamicObjectUtils.getBigDecimal(row, "rate");
        // A missing row reads as zero through DynamicObjectUtils, so a missing, zero or negative
        // rate counts as absent and the search goes on.
        return rate.signum() > 0 ? rate : null;
    }

    private static String unitName(long unitId) {
        DynamicObject unit = BusinessDataServiceHelper.loadSingle(unitId, "bd_measureunits");
        // If no unit object comes back, the message shows the id instead of a name.
        return unit == null ? String.valueOf(unitId) : DynamicObjectUtils.getString(unit, "name");
    }
}
