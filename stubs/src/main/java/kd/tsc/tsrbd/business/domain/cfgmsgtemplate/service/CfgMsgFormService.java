/*
 * Stand-in for the recruitment base application's message template configuration. The variables
 * of a message scene are store records of entity "tsrbd_msgvariable" with scene (the scene id),
 * label (the text shown in a template) and variable (the variable's key).
 */
package kd.tsc.tsrbd.business.domain.cfgmsgtemplate.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public final class CfgMsgFormService {

    private CfgMsgFormService() {
    }

    /** Label to variable key, for the variables of the scene. */
    public static Map<String, String> constructLabelVariablesMapNew(long sceneId) {
        Map<String, String> labels = new LinkedHashMap<>();
        for (DynamicObject row : variables(sceneId)) {
            labels.put(row.getString("label"), row.getString("variable"));
        }
        return labels;
    }

    /** The ids of the scene's variable records. */
    public static List<Long> getCommonVariableIdsBySceneId(long sceneId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : variables(sceneId)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private static DynamicObject[] variables(long sceneId) {
        return DataStore.select("tsrbd_msgvariable", new QFilter[] {new QFilter("scene", "=", sceneId)}, null);
    }
}
