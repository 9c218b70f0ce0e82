/*
 * listPrivateVolumes runs its shell command only after isAdoptableStorageAvailable has run another
 * one and read its first output line as a boolean. Each method waits for its process to exit,
 * reads standard output, then closes the reader and destroys the process. Any exception is printed
 * and swallowed, so a failure yields false or a short list instead of an error.
 */
package com.hp.apmagent.utils.storage;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Detects adoptable storage and lists the adopted (private) storage volumes by running the {@code sm} shell command.
 */
public final class StorageVolumeLister {

    public boolean isAdoptableStorageAvailable() {
        boolean adoptable = false;

        try {
            Process process = Runtime.getRuntime().exec("sm has-adoptable");
            process.waitFor();
            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line = bufferedReader.readLine();

            // This is true only for the text "true" in any letter case; no output gives a null
            // line and therefore false.
            adoptable = Boolean.parseBoolean(line);
            bufferedReader.close();
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return adoptable;
    }

    public ArrayList<String> listPrivateVolumes() {
        ArrayList<String> result = new ArrayList<>();
        if(this.isAdoptableStorageAvailable()) {
            try {
                Process process = Runtime.getRuntime().exec("sm list-volumes private");
                process.waitFor();
                InputStream inputStream = process.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                while(true) {
                    String line;
                    if((line = bufferedReader.readLine()) == null) {
                        bufferedReader.close();
                        process.destroy();
                        break;
                    }

                    // The volume is the last space-separated token; trailing empty tokens are kept
                    String[] strs = line.split(" ", -1);
                    String volume = strs[strs.length - 1];
                    // Example: the line "a b c" yields "c", while "a b " ends in an empty token
                    // and is skipped. A final token of "null" is skipped as well.
                    if (!TextUtils.isEmpty(volume) && !"null".contentEquals(volume))
                    {
                        result .add( volume ) ;
                    }
                }
            } catch (Exception e) {
                // Volumes added before the failure stay in the returned list.
                e.printStackTrace();
            }
        }

        return result;
    }

}
