/*
 * Describes a button action that calls a Java class, as a configuration whose root element name is
 * javaCall. The constructor is private, so instances come from the nested Builder. The Builder
 * fixes entity, class, refresh type and transaction type, then its parameter methods append
 * PromptParamActionConfig prompts to the inherited params list in call order. getFields gathers
 * the seven scalar settings into a map by name; the prompts stay in the inherited list and are not
 * part of that map.
 */
package br.com.meldaria.extensions.actionbutton;

import br.com.meldaria.extensions.actionbutton.enums.ParamTypeActionConfigEnum;
import br.com.meldaria.extensions.actionbutton.enums.RefreshTypeActionConfigEnum;
import br.com.meldaria.extensions.actionbutton.enums.TransactionTypeActionConfigEnum;

import com.meldaria.util.StringUtils;

import lombok.Data;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

@Data
public class JavaCallActionConfig extends ActionConfig {
    /**
     * The Builder never sets this, so it stays null unless setActionID is called.
     */
    private String actionID;
    private String masterEntityName;
    private String entityName;
    private String className;
    /**
     * Stores the string value of a TransactionTypeActionConfigEnum, AUTOMATICA by default, or any
     * raw text given to withTransactionType.
     */
    private String txManual;
    /**
     * Stores the string value of a RefreshTypeActionConfigEnum, SELECIONADOS by default, or any
     * raw text given to withRefreshType.
     */
    private String refreshType;
    /**
     * Starts at -1 from the constructor; the Builder has no method to change it, so only the
     * setter does.
     */
    private BigDecimal codModulo;

    /**
     * Converts both enums to their string values at once, so later reads see only strings. A null
     * refreshType or txManual throws NullPointerException here. Setting the root element name here
     * gives every instance the javaCall tag.
     */
    private JavaCallActionConfig(String entityName, String masterEntityName, String className, RefreshTypeActionConfigEnum refreshType, TransactionTypeActionConfigEnum txManual) {
        this.entityName = entityName;
        this.masterEntityName = masterEntityName;
        this.className = className;
        this.txManual = txManual.getValor();
        this.refreshType = refreshType.getValor();
        this.codModulo = BigDecimal.valueOf(-1);
        this.setRootElemName("javaCall");
    }

    /**
     * Builds a new HashMap of seven entries on each call. Null values, such as an unset actionID,
     * are kept as entries, and the map has no fixed key order.
     */
    public Map<String, Object> getFields() {
        Map<String, Object> fields = new HashMap<>();
        fields.put("actionID", this.getActionID());
        fields.put("masterEntityName", this.getMasterEntityName());
        fields.put("entityName", this.getEntityName());
        fields.put("className", this.getClassName());
        fields.put("txManual", this.getTxManual());
        fields.put("refreshType", this.getRefreshType());
        fields.put("codModulo", this.getCodModulo());
        return fields;
    }


    public String getActionID() {
        return this.actionID;
    }

    public String getMasterEntityName() {
        return this.masterEntityName;
    }

    public String getEntityName() {
        return this.entityName;
    }

    public String getClassName() {
        return this.className;
    }

    public String getTxManual() {
        return this.txManual;
    }

    public String getRefreshType() {
        return this.refreshType;
    }

    public BigDecimal getCodModulo() {
        return this.codModulo;
    }

    public void setActionID(String actionID) {
        this.actionID = actionID;
    }

    public void setMasterEntityName(String masterEntityName) {
        this.masterEntityName = masterEntityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setTxManual(String txManual) {
        this.txManual = txManual;
    }

    public void setRefreshType(String refreshType) {
        this.refreshType = refreshType;
    }

    public void setCodModulo(BigDecimal codModulo) {
        this.codModulo = codModulo;
    }

    public static class Builder {
        private JavaCallActionConfig javaCall;

        /**
         * Uses entityName for both the entity and the master entity, so call withMasterEntity to
         * point the master elsewhere. Refresh defaults to SELECIONADOS and transactions default to
         * AUTOMATICA.
         */
        public Builder(String entityName, String className) {
            javaCall = new JavaCallActionConfig(entityName, entityName, className, RefreshTypeActionConfigEnum.SELECIONADOS, TransactionTypeActionConfigEnum.AUTOMATICA);
        }

        public Builder withClassName(String className) {
            javaCall.className = className;
            return this;
        }

        public Builder withMasterEntity(String masterEntity) {
            javaCall.masterEntityName = masterEntity;
            return this;
        }

        /**
         * Takes raw text with no check against RefreshTypeActionConfigEnum, so any string ends up
         * in the config.
         */
        public Builder withRefreshType(String refreshType) {
            javaCall.refreshType = refreshType;
            return this;
        }

        /**
         * Like withRefreshType, this stores the text unchecked.
         */
        public Builder withTransactionType(String txManual) {
            javaCall.txManual = txManual;
            return this;
        }

        /**
         * Appends a TEXTO prompt. This two-argument form and its siblings pass false for required
         * and saveLast, and empty strings for the search entity, options and precision slots.
         * Prompts are added in call order, and duplicate names are not rejected.
         */
        public Builder withTextParameter(String label, String name) {
            javaCall.getParams().add(new PromptParamActionConfig(label,
                    name,
                    false,
                    false,
                    ParamTypeActionConfigEnum.TEXTO,
                    "",
                    "",
                    ""));
            return this;
        }

        public Builder withIntegerParameter(String label, String name) {
            javaCall.getParams().add(new PromptParamActionConfig(label,
                    name,
                    false,
                    false,
                    ParamTypeActionConfigEnum.INTEIRO,
                    "",
                    "",
                    ""));
            return this;
        }

        public Builder withBooleanParameter(String label, String name) {
            javaCall.getParams().add(new PromptParamActionConfig(label,
                    name,
                    false,
                    false,
                    ParamTypeActionConfigEnum.CHECKBOX,
                    "",
                    "",
                    ""));
            return this;
        }

        public Builder withDataParameter(String label, String name) {
            javaCall.getParams().add(new PromptParamActionConfig(label,
                    name,
                    false,
                    false,
                    ParamTypeActionConfigEnum.DATA,
                    "",
                    "",
                    ""));
            return this;
        }

        public Builder withDataHourParameter(String label, String name) {
            javaCall.getParams().add(new PromptParamActionConfig(label,
                    name,
                    false,
                    false,
                    ParamTypeActionConfigEnum.DATAHORA,
                    "",
                    "",
                    ""));
            return this;
        }

        /**
         * precision goes into the last constructor slot, which every other type leaves empty.
         */
        public Builder withDecimalParameter(String label, String name, String precision) {
            javaCall.getParams().add(new PromptParamActionConfig(label,
                    name,
                    false,
                    false,
                    ParamTypeActionConfigEnum.DECIMAL,
                    "",
                    "",
                    precision));
            return this;
        }

        /**
         * The string is passed through unchanged; the map overload builds the same slot from
         * key=value pairs.
         */
        public Builder withOptionsParameter(String label, String name, String options) {
            javaCall.getParams().add(new PromptParamActionConfig(label,
                    name,
                    false,
                    false,
                    ParamTypeActionConfigEnum.OPCOES,
                    "",
                    options,
                    ""));

            return this;
        }

        /**
         * entityName fills the sixth slot, which the other types leave empty. It names the entity
         * to search and is separate from this config's own entityName.
         */
        public Builder withSearchParameter(String label, String name, String entityName) {
            javaCall.getParams().add(new PromptParamActionConfig(label,
                    name,
                    false,
                    false,
                    ParamTypeActionConfigEnum.PESQUISA,
                    entityName,
                    "",
                    ""));

            return this;
        }

        /**
         * Same as the two-argument form, but the caller's required and saveLast flags are passed
         * through instead of false; the sibling overloads below follow the same pattern.
         */
        public Builder withTextParameter(String label, String name, boolean required, boolean saveLast) {
            javaCall.getParams().add(new PromptParamActionConfig(label,
                    name,
                    required,
                    saveLast,
                    ParamTypeActionConfigEnum.TEXTO,
                    "",
                    "",
                    ""));
            return this;
        }

        public Builder withIntegerParameter(String label, String name, boolean required, boolean saveLast) {
            javaCall.getParams().add(new PromptParamActionConfig(label,
                    name,
                    required,
                    saveLast,
                    ParamTypeActionConfigEnum.INTEIRO,
                    "",
                    "",
                    ""));
            return this;
        }

        public Builder withBooleanParameter(String label, String name, boolean required, boolean saveLast) {
            javaCall.getParams().add(new PromptParamActionConfig(label,
                    name,
                    required,
                    saveLast,
                    ParamTypeActionConfigEnum.CHECKBOX,
                    "",
                    "",
                    ""));
            return this;
        }

        public Builder withDataParameter(String label, String name, boolean required, boolean saveLast) {
            javaCall.getParams().add(new PromptParamActionConfig(label,
                    name,
                    required,
                    saveLast,
                    ParamTypeActionConfigEnum.DATA,
                    "",
                    "",
                    ""));
            return this;
        }

        public Builder withDataHourParameter(String label, String name, boolean required, boolean saveLast) {
            javaCall.getParams().add(new PromptParamActionConfig(label,
                    name,
                    required,
                    saveLast,
                    ParamTypeActionConfigEnum.DATAHORA,
                    "",
                    "",
                    ""));
            return this;
        }

        public Builder withDecimalParameter(String label, String name, String precision, boolean required, boolean saveLast) {
            javaCall.getParams().add(new PromptParamActionConfig(label,
                    name,
                    required,
                    saveLast,
                    ParamTypeActionConfigEnum.DECIMAL,
                    "",
                    "",
                    precision));
            return this;
        }

        public Builder withOptionsParameter(String label, String name, Map<String, String> options, boolean required, boolean saveLast) {
            // Joins entries as key=value separated by the two characters backslash and n rather
            // than a line break, because the Java literal escapes the backslash. A LinkedHashMap
            // of 1 to Sim and 2 to Nao yields 1=Sim\n2=Nao with a literal backslash. A HashMap
            // gives no fixed order, an empty map gives an empty string, and a null map throws
            // NullPointerException.
            String result = options.entrySet().stream().map(entry -> entry.getKey() + "=" + StringUtils.getNullAsEmpty(entry.getValue())).collect(Collectors.joining("\\n"));

            javaCall.getParams().add(new PromptParamActionConfig(label,
                    name,
                    required,
                    saveLast,
                    ParamTypeActionConfigEnum.OPCOES,
                    "",
                    result,
                    ""));

            return this;
        }

        public Builder withSearchParameter(String label, String name, String entityName, boolean required, boolean saveLast) {
            javaCall.getParams().add(new PromptParamActionConfig(label,
                    name,
                    required,
                    saveLast,
                    ParamTypeActionConfigEnum.PESQUISA,
                    entityName,
                    "",
                    ""));

            return this;
        }

        /**
         * Returns the Builder's one instance, not a copy, so further builder calls keep changing
         * the config already returned.
         */
        public JavaCallActionConfig build() {
            return javaCall;
        }
    }
}
