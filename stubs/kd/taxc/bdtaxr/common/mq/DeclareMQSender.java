// Stand-in for the shared tax library's declaration message sender (kd.taxc.bdtaxr): plain stand-in, no message queue is here, so each message is written to the log.
package kd.taxc.bdtaxr.common.mq;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Tells other modules that a declaration changed. No message queue is connected here, so the
 * message (declaration id, org, type, period, message type, operation, source entity) is written
 * to the log, which is where a listener would read it.
 */
public class DeclareMQSender {

    private static final Log LOGGER = LogFactory.getLog(DeclareMQSender.class);

    public static void sendMQ(DynamicObject declare, Object extra, String mqType, String operate, String entityName) {
        Map<String, Object> message = new LinkedHashMap<>();
        if (declare != null) {
            message.put("id", declare.getPkValue());
            message.put("billno", declare.get("billno"));
            message.put("org", declare.get("org") instanceof DynamicObject ? ((DynamicObject) declare.get("org")).getPkValue() : declare.get("org"));
            message.put("type", declare.get("type"));
            message.put("skssqq", declare.get("skssqq"));
            message.put("skssqz", declare.get("skssqz"));
        }
        message.put("extra", extra);
        message.put("mqtype", mqType);
        message.put("operate", operate);
        message.put("entity", entityName);
        LOGGER.info("declare message sent: " + message);
    }
}
