package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of GetPrecosAlterados: the products whose price changed, and the departments (with their
 * sections) they belong to, which the changed-prices screen filters by.
 */
public class ProdutoAlterado implements Serializable {

    private List<ProdutoGondola> produtoAlterado;
    private List<Departamento> departamentos;

    public List<ProdutoGondola> getProdutoAlterado() {
        return produtoAlterado;
    }

    public List<Departamento> getDepartamentos() {
        return departamentos;
    }

    public void setDepartamentos(List<Departamento> departamentos) {
        this.departamentos = departamentos;
    }
}
