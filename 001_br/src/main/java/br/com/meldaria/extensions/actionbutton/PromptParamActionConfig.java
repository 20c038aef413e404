package br.com.meldaria.extensions.actionbutton;

import br.com.meldaria.extensions.actionbutton.enums.ParamTypeActionConfigEnum;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One parameter the user is prompted for before the action runs. The entity name is used by
 * search prompts, the options by option prompts and the precision by decimal prompts; the others
 * leave them empty.
 */
@Data
@AllArgsConstructor
public class PromptParamActionConfig implements ParamsActionConfig {
    private String label;
    private String name;
    private boolean required;
    private boolean saveLast;
    private ParamTypeActionConfigEnum type;
    private String entityName;
    private String options;
    private String precision;

    /**
     * Builds a new map on each call; the type goes in by its code.
     */
    public Map<String, Object> getFields() {
        Map<String, Object> fields = new HashMap<>();
        fields.put("label", this.getLabel());
        fields.put("name", this.getName());
        fields.put("required", this.isRequired());
        fields.put("saveLast", this.isSaveLast());
        fields.put("paramType", this.getType() == null ? null : this.getType().getValor());
        fields.put("entityName", this.getEntityName());
        fields.put("options", this.getOptions());
        fields.put("precision", this.getPrecision());
        return fields;
    }
}
