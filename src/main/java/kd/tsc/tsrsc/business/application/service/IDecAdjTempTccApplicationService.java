/*
 * Application service of the salary sub-pages embedded in the offer bill. The client passes the
 * sub-pages' data in the operation option variable "decadjtemp_childdata": a JSON object whose
 * members are the child form ids and whose values are the child objects (or their JSON text), e.g.
 * {"childFormId": {"field": "value"}}. The offer operations and DecAdjTempValidator read it
 * through parseChildData, and saveTcc hands the data of one offer to the salary application in a
 * TCC global transaction on the offer's database route.
 */
package kd.tsc.tsrsc.business.application.service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.sdk.session.tcc.TCCGlobalSession;
import kd.bos.orm.ORM;

public interface IDecAdjTempTccApplicationService {

    /** The option variable that carries the sub-pages' data. */
    String CHILD_DATA_VARIABLE = "decadjtemp_childdata";

    static IDecAdjTempTccApplicationService getInstance() {
        return Impl.INSTANCE;
    }

    /** Child form id to that child's object as JSON; never null, empty when there is no data. */
    Map<String, String> parseChildData(OperateOption option);

    /** Sends the child data of the offer to the salary application in a TCC transaction. */
    void saveTcc(Map<String, String> childData, DynamicObject offer, OperateOption option, String operationKey);

    /** The implementation. */
    final class Impl implements IDecAdjTempTccApplicationService {

        static final Impl INSTANCE = new Impl();

        private static final String TCC_TX_CODE = "offer_decadjtemp_save";

        private static final String TCC_SERVICE_ID = "OfferDecAdjTempTCCService";

        private Impl() {
        }

        @Override
        public Map<String, String> parseChildData(OperateOption option) {
            Map<String, String> childData = new LinkedHashMap<>();
            String json = option.getVariableValue(CHILD_DATA_VARIABLE, null);
            if (json == null || json.trim().isEmpty()) {
                return childData;
            }
            for (Map.Entry<String, JsonElement> child : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
                JsonElement value = child.getValue();
                if (value.isJsonObject()) {
                    childData.put(child.getKey(), value.toString());
                } else if (value.isJsonPrimitive()) {
                    childData.put(child.getKey(), value.getAsString());
                }
            }
            return childData;
        }

        /**
         * Like the onboarding sync of InitEmpOp: a global session begun on the route of the
         * offer's entity, then one Try whose parameter names the offer and carries the child data.
         * A failed Try surfaces as TCCTryException, which rolls back the calling operation.
         */
        @Override
        public void saveTcc(Map<String, String> childData, DynamicObject offer, OperateOption option, String operationKey) {
            String entityName = offer.getDataEntityType().getName();
            HashMap<String, Object> param = new HashMap<>();
            param.put("sourceId", offer.getLong("id"));
            param.put("bizEntity", entityName);
            param.put("bizNumber", offer.getString("billno"));
            param.put("operationKey", operationKey);
            param.put("childData", new HashMap<>(childData));
            DBRoute dbRoute = new DBRoute(ORM.create().getDataEntityType(entityName).getDBRouteKey());
            TCCGlobalSession.begin(TCC_TX_CODE, dbRoute, false);
            TCCGlobalSession.Try("swc", "hcdm", TCC_SERVICE_ID, param, null);
        }
    }
}
