// Stand-in for the shared tax library's one-key engine chain factory (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.onekeygenerate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Builds the engine chain of a declare type. The chain is configured as rows of bdtaxr_onekey_engine
 * (declaretype, engineclass, seq); without rows the VAT general-taxpayer chain (policy confirmation,
 * accounting sheets, overview table) serves "zzsybnsr". A type with neither gives an empty chain.
 */
@SuppressWarnings("rawtypes")
public class EngineHandlerFactory {
    static final String CONFIG_ENTITY = "bdtaxr_onekey_engine";
    private static final Map<String, List<String>> DEFAULTS = new HashMap<>();

    static {
        String pkg = "kd.taxc.tcvat.business.service.onekeygenerate.engine.ybnsr.";
        DEFAULTS.put("zzsybnsr", Arrays.asList(pkg + "PolicyEngine", pkg + "AccountingEngine", pkg + "ZlbEngine"));
    }

    public static EngineHandler createHandler(String declareType) {
        List<String> classNames = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(CONFIG_ENTITY, "engineclass,seq",
                new QFilter[]{new QFilter("declaretype", "=", declareType)}, "seq")) {
            classNames.add(row.getString("engineclass"));
        }
        if (classNames.isEmpty()) {
            classNames.addAll(DEFAULTS.getOrDefault(declareType, new ArrayList<>()));
        }
        List<IEngine> engines = new ArrayList<>();
        for (String className : classNames) {
            try {
                engines.add((IEngine) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("Engine " + className + " of " + declareType + " cannot be created", e);
            }
        }
        return new EngineHandler(engines);
    }
}
