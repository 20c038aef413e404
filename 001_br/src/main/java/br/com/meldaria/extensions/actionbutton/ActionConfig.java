/*
 * Base action-button configuration holding a root element name and parameters; each subclass
 * exposes its fields as a map.
 */
package br.com.meldaria.extensions.actionbutton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public abstract class ActionConfig {

    private String rootElemName;
    private List<ParamsActionConfig> params = new ArrayList<>();

    public abstract Map<String, Object> getFields();

}
