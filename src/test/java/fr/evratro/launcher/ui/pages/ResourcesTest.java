/*
 * Drives the texture pack page of a signed-in launcher and checks paging, the instance choices
 * offered, and installing a pack. The helpers read the page through style-class lookups. openPacks
 * clicks the resources button and waits for cards, cards collects the GridPane children of
 * .gridPane, and title reads each card's first Label. The download test also fetches the same zip
 * from the content server on port 8765 and compares it byte for byte with the installed file in
 * the game directory.
 */
package fr.evratro.launcher.ui.pages;

import fr.evratro.launcher.Fx;
import fr.evratro.launcher.Launcher;
import fr.evratro.launcher.files.EnumInstance;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The texture pack page over the content server's folder listing.
 */
class ResourcesTest {

    private static void openPacks(Launcher launcher) {
        Fx.click(launcher, ".resourcesButton");
        // Cards fill in after the click, so this polls rather than reading once.
        Fx.waitUntil("the pack cards", () -> !cards(launcher).isEmpty());
    }

    /** The cards shown, each a GridPane whose first label is the pack's title. */
    private static List<GridPane> cards(Launcher launcher) {
        GridPane grid = (GridPane) Fx.lookup(launcher, ".gridPane");
        // Before .gridPane is in the scene the lookup gives null; returning an empty list lets
        // openPacks keep polling instead of throwing.
        return grid == null ? List.of() : grid.getChildren().stream().filter(n -> n instanceof GridPane)
                .map(n -> (GridPane) n).collect(Collectors.toList());
    }

    private static String title(GridPane card) {
        // orElseThrow fails if a card has no Label at all.
        return card.getChildren().stream().filter(n -> n instanceof Label).map(n -> ((Label) n).getText()).findFirst().orElseThrow();
    }

    private static List<String> titles(Launcher launcher) {
        return cards(launcher).stream().map(ResourcesTest::title).collect(Collectors.toList());
    }

    private static Node pageButton(Launcher launcher, String tooltip) {
        // Both paging buttons share .buttonPage, so the tooltip text tells them apart; the cast
        // and getTooltip assume every .buttonPage node is a Button with a tooltip.
        return Fx.call(() -> launcher.getPanelManager().getStage().getScene().getRoot().lookupAll(".buttonPage").stream()
                .filter(n -> tooltip.equals(((Button) n).getTooltip().getText())).findFirst().orElseThrow());
    }

    @Test
    void packsArePagedByTwelveAndAFolderWithoutZipIsLeftOut() {
        Launcher launcher = Fx.signedIn("Evratro");
        openPacks(launcher);
        List<String> first = Fx.call(() -> titles(launcher));
        // Twelve cards on the first page fixes the page size.
        assertEquals(12, first.size());

        Fx.click(pageButton(launcher, "Page suivante"));
        // The page is replaced after the click, so this waits until the titles differ from page
        // one.
        Fx.waitUntil("the second page", () -> !titles(launcher).equals(first));
        List<String> second = Fx.call(() -> titles(launcher));
        assertTrue(second.contains("Pack_13"), second.toString());
        // Sans_Zip must appear on neither page, and the check below requires the two pages to
        // share no title.
        assertFalse(second.contains("Sans_Zip"));
        assertFalse(first.contains("Sans_Zip"));
        assertTrue(second.stream().noneMatch(first::contains));

        Fx.click(pageButton(launcher, "Page précédente"));
        // List.equals compares order, so going back must restore the same twelve titles in the
        // same order.
        Fx.waitUntil("the first page again", () -> titles(launcher).equals(first));
    }

    @Test
    @SuppressWarnings("unchecked")
    void buildingIsOfferedOnlyToBuilders() {
        Launcher builder = Fx.signedIn("Evratro");
        openPacks(builder);
        assertTrue(Fx.call(() -> ((ComboBox<EnumInstance>) Fx.lookup(builder, ".combo-box")).getItems().contains(EnumInstance.BUILDING)));

        Launcher other = Fx.signedIn("Visiteur");
        openPacks(other);
        // The non-builder list must be exactly these two in this order, which also rules out
        // BUILDING.
        assertEquals(List.of(EnumInstance.MULTIPLAYER, EnumInstance.SINGLEPLAYER),
                Fx.call(() -> ((ComboBox<EnumInstance>) Fx.lookup(other, ".combo-box")).getItems()));
    }

    @Test
    void downloadInstallsThePackForTheChosenInstance() throws Exception {
        Launcher launcher = Fx.signedIn("Evratro");
        openPacks(launcher);
        // orElseThrow fails if Pack_02 is not on the first page.
        GridPane card = Fx.call(() -> cards(launcher).stream().filter(c -> title(c).equals("Pack_02")).findFirst().orElseThrow());
        // Index 1 is the second instance in the card's list; the install path checked below is
        // under Singleplayer, so that is what this expects at index 1.
        Fx.call(() -> {
            ((ComboBox<?>) card.lookup(".combo-box")).getSelectionModel().select(1);
            return null;
        });
        Node download = Fx.call(() -> card.lookupAll(".button").stream()
                .filter(n -> n instanceof Button && "Télécharger".equals(((Button) n).getText())).findFirst().orElseThrow());
        Fx.click(download);

        assertTrue(Fx.closePopup(launcher).contains("Pack_02"));
        File installed = new File(Fx.gameDir(), "Singleplayer/texturepacks/Pack_02.zip");
        // Fetches the expected zip straight from the content server so the installed copy is
        // compared byte for byte.
        try (InputStream in = new URL("http://127.0.0.1:8765/ResourcesPack/Pack_02/Pack_02.zip").openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(installed.toPath()));
        }
        // The label may change only after installation completes, so this polls for it.
        Fx.waitUntil("installed", () -> card.lookupAll(".label").stream().anyMatch(n -> "Déjà installé".equals(((Label) n).getText())));

        // Leaving and reopening builds new cards, so the installed label must come from the
        // freshly built card rather than the old one.
        Fx.click(launcher, ".closeButton");
        Fx.find(launcher, ".welcomeLabel");
        openPacks(launcher);
        GridPane again = Fx.call(() -> cards(launcher).stream().filter(c -> title(c).equals("Pack_02")).findFirst().orElseThrow());
        // The installed state is tied to the chosen instance, so the same index is selected again
        // before checking.
        Fx.call(() -> {
            ((ComboBox<?>) again.lookup(".combo-box")).getSelectionModel().select(1);
            return null;
        });
        Fx.waitUntil("installed after reopening", () -> again.lookupAll(".label").stream().anyMatch(n -> "Déjà installé".equals(((Label) n).getText())));
    }
}
