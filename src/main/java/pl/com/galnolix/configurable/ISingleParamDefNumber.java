package pl.com.galnolix.configurable;

/**
 * Parametr liczbowy (vt_Integer) z granicami i krokiem zmiany wartości.
 */
public interface ISingleParamDefNumber extends ISingleParamDef {

    /**
     * @return krok zmiany wartości
     */
    int getStep();

}
