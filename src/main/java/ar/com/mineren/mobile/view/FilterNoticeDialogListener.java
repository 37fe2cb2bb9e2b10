package ar.com.mineren.mobile.view;

/**
 * Interfaz para recuperar el filtro seleccionado en un cuadro de dialogo
 **/
public interface FilterNoticeDialogListener {
    /**
     * Receives the chosen filter's label, its code and its position in the list.
     */
    void onFilterSelected(String selectedFilterText, int selectedFilterCode, int selectedItemPosition);
}
