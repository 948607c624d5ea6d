/*
 * Holds one recognition result as public fields: status codes, sentence and word strings, scores,
 * positions, and PCM, pitch and energy buffers. copyFrom fills this instance from another by plain
 * assignment, so arrays and strings end up shared between both objects rather than duplicated.
 * toString joins every field into one line for logging.
 */
package com.cylazo.stt.PowerSTTEng;

public class PowerSTTResult {
    public int result; // 결과값 0 이면 정상 결과, 1 이면 거부된거, 2 좀 더 발성해야하는거
    public int flag; // 리턴 플래그 값이다
    public int wordcount; // 결과로 나온 단어의 갯수
    public String SentenceString;
    public String SentenceString2;
    /**
     * Starts with 100 empty slots, but copyFrom swaps in the source's array, so the length then
     * follows whatever the source held.
     */
    public String[] WordString = new String[100];
    public int SentenceScore = 0;
    public int[] WordScore;
    public int[] SentencePos;
    public int[] WordPos;
    public short[] pcmBuf; // pcm 데이터 전송 버퍼
    public float[] pitchBuf; // pitch 데이터 전송 버퍼
    public float[] energyBuf; // energy 데이터 전송 버퍼
    public float wpm; // 분당 음성 단어 수를 전송한다
    public int recTime4wpm; // 인식한 실제 시간을 ms로 전송
    public boolean hasReferenceScore = false;
    public int[] durationscore = null;
    public int[] energyscore = null;
    public int[] pitchscore = null;

    public PowerSTTResult() {
    }

    /**
     * On null input it returns false and leaves every field as it was. Otherwise it assigns each
     * field in turn and returns true; array fields share references, so later writes into output's
     * arrays also show up here.
     */
    public boolean copyFrom(PowerSTTResult output) {
        if (output != null) {
            result = output.result;
            flag = output.flag;

            wordcount = output.wordcount;
            SentenceString = output.SentenceString;
            SentenceString2 = output.SentenceString2;
            WordString = output.WordString;
            SentenceScore = output.SentenceScore;
            WordScore = output.WordScore;
            SentencePos = output.SentencePos;
            WordPos = output.WordPos;
            pcmBuf = output.pcmBuf;
            pitchBuf = output.pitchBuf;
            energyBuf = output.energyBuf;

            hasReferenceScore = output.hasReferenceScore;
            durationscore = output.durationscore;
            energyscore = output.energyscore;
            pitchscore = output.pitchscore;
            wpm = output.wpm;
            recTime4wpm = output.recTime4wpm;
        } else {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Array fields print as their default Object string, not as their elements.
        return "PowerSTTResult {" + "result: " + result + "flag: " + flag + "wordcount: " + wordcount + ", SentenceString: " + SentenceString + ", SentenceString2: " + SentenceString2 + ", WordString: " + WordString + ", SentenceScore: " + SentenceScore + ", WordScore: " + WordScore + ", SentencePos: " + SentencePos + ", WordPos: " + WordPos + ", pcmBuf: " + pcmBuf + ", pitchBuf: " + pitchBuf + ", energyBuf: " + energyBuf + ", hasReferenceScore: " + hasReferenceScore + ", durationscore: " + durationscore + ", energyscore: " + energyscore + ", pitchscore: " + pitchscore + ", wpm: " + wpm + ", recTime4wpm: " + recTime4wpm + "}";
    }

}
