/*
 * A static factory fills both public arrays from one engine instance; they stay null until it
 * does. A licence failure surfaces as an APIISNotAvailableException with code JNILIBRARY_INI_ERROR
 * and the original exception as its cause.
 */
package com.obvelio.realplayer.widget;

import com.cylazo.stt.EduEng.DIOSTT_EDU_ENG_API;
import com.cylazo.stt.EduEng.IDIOSTT_EDU_ENG_API;
import com.cylazo.stt.Exception.APIISNotAvailableException;
import com.cylazo.stt.Exception.LicenseCheckFailException;

/**
 * Per-frame (10 ms, 160 samples) features of a clip from the engine: peakEnergy is the curve a
 * wave view draws, troughEnergy the frames' raw energy.
 */
public class FrameEnergyExtractor {

    public float[] peakEnergy;
    public float[] troughEnergy;

    public static FrameEnergyExtractor extract(short[] pcm) throws APIISNotAvailableException {
        IDIOSTT_EDU_ENG_API engine;
        try {
            engine = DIOSTT_EDU_ENG_API.getInstance();
        } catch (LicenseCheckFailException e) {
            throw new APIISNotAvailableException(APIISNotAvailableException.JNILIBRARY_INI_ERROR, e);
        }
        FrameEnergyExtractor result = new FrameEnergyExtractor();
        result.peakEnergy = engine.RT_ExtractFrame(pcm, pcm.length);
        // RT_GetEnergy takes no input and is called right after RT_ExtractFrame on the same
        // engine, so keep the two calls in this order.
        result.troughEnergy = engine.RT_GetEnergy();
        return result;
    }
}
