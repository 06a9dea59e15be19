package cl.evdato.familia.shared;

/**
 * Interfaz para los fragmentos de pestaña que pueden refrescar sus datos.
 */
public interface RefreshableTab {
    /** Reconstruye la vista con los datos más recientes. */
    void refreshData();
}
