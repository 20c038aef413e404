/*
 * Describes a DBCall action. The constructor fills the four fields and sets the root element name
 * to "dbCall". getFields turns the fields into a name-to-value map in which each enum is replaced
 * by its getValor() value.
 */
package br.com.meldaria.extensions.actionbutton;

import br.com.meldaria.extensions.actionbutton.enums.RefreshTypeActionConfigEnum;
import br.com.meldaria.extensions.actionbutton.enums.TransactionTypeActionConfigEnum;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**<p>Propriedades para configuração do tipo DBCall</p>
 * <b>name</b> - Nome<br/>
 * <b>rootEntity</b> - Nome da entidade raiz<br/>
 * <b>refreshType</b> - Tipo de atualização {@link RefreshTypeActionConfigEnum}<br/>
 * <b>txManual</b> - Tipo de controle da transação {@link TransactionTypeActionConfigEnum}<br/>
 * */
@Data
public class DBCallActionConfig extends ActionConfig {
    private String name;
    private String rootEntity;
    private RefreshTypeActionConfigEnum refreshType;
    private TransactionTypeActionConfigEnum txManual;

    @Override
    public Map<String, Object> getFields() {
        Map<String, Object> fields = new HashMap<>();
        fields.put("name", this.getName());
        fields.put("rootEntity", this.getRootEntity());
        // A null enum maps to null instead of throwing, so the map always has all four keys, and
        // some values may be null.
        fields.put("txManual", this.getTxManual() == null ? null : this.getTxManual().getValor());
        fields.put("refreshType", this.getRefreshType() == null ? null : this.getRefreshType().getValor());
        return fields;
    }

    public DBCallActionConfig(String name,
                              String rootEntity,
                              RefreshTypeActionConfigEnum refreshType,
                              TransactionTypeActionConfigEnum txManual){
        this.name = name;
        this.rootEntity = rootEntity;
        this.refreshType = refreshType;
        this.txManual = txManual;
        // Fixes the root element for this configuration type; without this line the inherited
        // field would stay null.
        this.setRootElemName("dbCall");
    }
}
