package fr.evratro.launcher.ui.panel;

import fr.evratro.launcher.ui.PanelManager;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

/**
 * Base de chaque page : une GridPane que PanelManager affiche, et les aides de placement que les
 * pages appliquent à leurs noeuds.
 */
public abstract class Panel {

    protected GridPane layout = new GridPane();
    protected PanelManager panelManager;

    /**
     * Subclasses call this first. It records the manager and lets the page grow to fill its
     * content cell.
     */
    public void init(PanelManager panelManager) {
        this.panelManager = panelManager;
        setCanTakeAllSize(layout);
    }

    public abstract String getName();

    /**
     * Chemin de la feuille de style dans les ressources, ou null pour aucune.
     */
    public abstract String getStyleSheetPath();

    public GridPane getLayout() {
        return layout;
    }

    /**
     * These grow and alignment values are GridPane constraints. They only take effect while the
     * node sits in a GridPane.
     */
    public void setCanTakeAllSize(Node node) {
        GridPane.setHgrow(node, Priority.ALWAYS);
        GridPane.setVgrow(node, Priority.ALWAYS);
    }

    /**
     * Accepts any number of nodes. Called with none, it does nothing.
     */
    public void setCanTakeAllWidth(Node... nodes) {
        for (Node node : nodes) {
            GridPane.setHgrow(node, Priority.ALWAYS);
        }
    }

    /**
     * Alignments apply inside the node's grid cell, not the window.
     */
    public void setCenterH(Node node) {
        GridPane.setHalignment(node, HPos.CENTER);
    }

    public void setCenterV(Node node) {
        GridPane.setValignment(node, VPos.CENTER);
    }

    public void setTop(Node node) {
        GridPane.setValignment(node, VPos.TOP);
    }

    public void setBottom(Node node) {
        GridPane.setValignment(node, VPos.BOTTOM);
    }

    public void setLeft(Node node) {
        GridPane.setHalignment(node, HPos.LEFT);
    }

    public void setRight(Node node) {
        GridPane.setHalignment(node, HPos.RIGHT);
    }
}
