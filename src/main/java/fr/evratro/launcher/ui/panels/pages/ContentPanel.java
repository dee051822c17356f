package fr.evratro.launcher.ui.panels.pages;

import fr.evratro.launcher.ui.panel.Panel;

/**
 * Page de contenu affichée sous la barre du haut.
 */
public abstract class ContentPanel extends Panel {
}
