package com.dorrenix.snowrallycitystagejava;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.snowrallycommon.GenericApp;

import unnamed.Button;
import unnamed.Entity;

public class CoverPageTest {

    @Before
    public void startGame() throws Exception {
        Emulator.start(null);
    }

    @After
    public void stopGame() throws Exception {
        Emulator.stop();
    }

    @Test
    public void theGameStartsOnItsCoverWithTheTrialVersion() throws Throwable {
        Emulator.run(this, "cover");
    }

    public void cover() throws Exception {
        final GenericApp app = (GenericApp) Application.instance;
        // the template says "Version"; the page's onShow puts the version in
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return !"Version".equals(versionText(app));
            }
        }, 10000);
        assertEquals("Version 1.2 (Trial Version)", versionText(app));
    }

    static String versionText(GenericApp app) {
        Button scene = app.page == null ? null : (Button) app.page.getScene("sceneGUI");
        Entity text = scene == null ? null : scene.getChild("txtVerion");
        return text == null ? "Version" : text.getText().toString();
    }
}
