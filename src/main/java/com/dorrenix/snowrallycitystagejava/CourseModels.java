/*
 * Loads and hands out the 3D course scenes. The constructor builds a TrackScene in slots 0 to 3 of
 * each of the three named profiles and shows loading progress per profile. findModelIndex picks a
 * profile that has terrain for a block type, and release unloads the same four slots per profile.
 * models is indexed [profile][type].
 */
package com.dorrenix.snowrallycitystagejava;

import com.dorrenix.minifc.miniawt.Application;

import unnamed.MathUtils;

// ════════════════════════════════════════════════════════════
//  COURSE MODELS
// ════════════════════════════════════════════════════════════

public final class CourseModels
{
    private StageScreen track;
    public int profileCount;
    public TrackScene[][] models;
    public TrackScene[] spareModels;

    private static String[] profileNames =
        { "profileA", "profileB", "profileC" };

    public CourseModels(StageScreen track, String rootPath)
    {
        this.track = track;

        profileCount = 0;
        models = null;
        spareModels = null;
        profileCount = profileNames.length;

        // allocate space for models
        models = new TrackScene[profileCount]
                [5];

        // load each profile
        for ( int q = 0; q < profileCount; q++ )
        {
            // Progress is the share of profiles already loaded, e.g. 0, 33 and 66 percent for
            // three profiles.
            track.showLoading(Application
                .getTextFromLT("LOAD", "loading course model ..."),
                q * 100 / profileCount);
            loadProfile(rootPath, profileNames[q],
                models[q]);
        }
    }

    public final void release()
    {
        for ( int q = 0; q < profileCount; q++ )
        {
            for ( int i = 0; i < 4;
                    i++ )
                models[q][i].unload();
            models[q] = null;
        }
        models = null;
    }

    private void loadProfile(String basePath,
                           String profileName,
                           TrackScene[] ms)
    {
        // load all models
        for ( int i = 0; i < 4;
            i++ )
            ms[i] = new TrackScene(track,
                basePath, profileName, i);
    }

    public final int findProfile(String hint)
    {
        return -1;
    }

    public final int findModelIndex(
            int blockIndex, int type)
    {
        int md = -1;
        // A random start spreads choices across profiles, e.g. 7 % 3 = 1 scans profiles 1, 2 and
        // then 0, and takes the first whose scene for this type has terrain.
        int base = MathUtils.randomInt(0, 1000)
                % profileCount;
        for ( int i = base; i < base + profileCount;
                i++ )
        {
            int mi = i % profileCount;
            {
                if ( models[mi][type].terrain != null )
                {
                    md = mi;
                    break;
                }
            }
        }
        // When no profile has terrain for the type, Application.throwException is called with the
        // type in the message.
        if ( md == -1 )
            Application.throwException("Can not "
                + "find any 3D model for block type "
                + "[" + type + "]");
        return md;
    }
}
