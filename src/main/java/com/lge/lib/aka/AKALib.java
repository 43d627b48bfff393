/*
 * Computes USIM-based AKA responses for two challenge formats, EAP-AKA and Digest AKA. Both paths
 * parse the challenge into RAND and AUTN, pack them with getRandAutnValue, and send them to the
 * USIM through getIccSimChallengeResponse. Both then parse the returned RES, IK and CK with
 * UsimRspParser. The EAP path also derives a key from the identity built by getImsiEap, while the
 * Digest path builds its response from RES, IK and CK alone. Every failure leaves as an
 * AKAException.
 */
package com.lge.lib.aka;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.lge.lib.aka.digest.DigestAkaChallenge;
import com.lge.lib.aka.eap.EAPAkaChallenge;
import com.lge.lib.aka.eap.EAPAkaKey;
import com.lge.lib.aka.eap.EAPAkaUtils;
import com.lge.lib.aka.sim.UsimRspParser;
import com.lge.lib.util.log.Logger;

public class AKALib {
    public static String getImsiEap(Context context) throws AKAException {
        Logger.D("getImsiEap");

        try {
            if (context == null) {
                throw new AKAException(AKAException.ERROR_AKA_AUTH_FAILURE);
            }

            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telManager == null) {
                throw new AKAException(AKAException.ERROR_SIM_IF_FAILURE);
            }

            // Any SIM state other than ready is reported as a SIM interface failure.
            int simState = telManager.getSimState();
            if (simState != TelephonyManager.SIM_STATE_READY) {
                throw new AKAException(AKAException.ERROR_SIM_IF_FAILURE);
            }

            String imsi = telManager.getSubscriberId();
            String mccMnc = telManager.getSimOperator();

            if (imsi == null || mccMnc == null) {
                throw new AKAException(AKAException.ERROR_SIM_IF_FAILURE);
            }

            // The first three characters are the MCC and the rest are the MNC, padded to three
            // digits. For example, operator 12345 gives mcc 123 and mnc 045, producing
            // 0<imsi>@nai.epc.mnc045.mcc123.3gppnetwork.org. An operator string shorter than three
            // characters makes substring throw, which the catch turns into an auth failure.
            String mcc = mccMnc.substring(0, 3);
            String mnc = mccMnc.substring(3);

            if (mnc.length() < 3) {
                mnc = "0" + mnc;
            }

            StringBuffer imsiEapStr = new StringBuffer();
            imsiEapStr.append("0");
            imsiEapStr.append(imsi);
            imsiEapStr.append("@nai.epc.mnc");
            imsiEapStr.append(mnc);
            imsiEapStr.append(".mcc");
            imsiEapStr.append(mcc);
            imsiEapStr.append(".3gppnetwork.org");

            return imsiEapStr.toString();
        } catch (Exception e) {
            Logger.E(e);
            throw AKAException.newAKAException(e);
        }
    }

    public static String getAkaChallengeResponse(Context context, String akaChallenge) throws AKAException {
        /*
         * get IMSI encoded in EAP format
         */
        String imsiEap = AKALib.getImsiEap(context);

        // Identity failures from getImsiEap propagate before the SIM is asked to authenticate.
        return getAkaChallengeResponse(context, imsiEap, akaChallenge);
    }

    public static String getAkaChallengeResponse(Context context, String imsiEap, String akaChallenge) throws AKAException {
        Logger.D("getAkaChallengeResponse");

        try {
            if (context == null || imsiEap == null || akaChallenge == null) {
                throw new AKAException(AKAException.ERROR_AKA_AUTH_FAILURE);
            }

            EAPAkaChallenge eapAkaChallenge = new EAPAkaChallenge();
            // The parser signals success with 0; any other value rejects the challenge before the
            // SIM is contacted.
            int parseRet = eapAkaChallenge.parse(akaChallenge);
            if (parseRet != 0) {
                throw new AKAException(AKAException.ERROR_AKA_AUTH_FAILURE);
            }

            // EAP AKA challenge - RAND/AUTN
            String data = getRandAutnValue(eapAkaChallenge.getRandValue(), eapAkaChallenge.getAutnValue());

            // A null SIM answer counts as a SIM interface failure, not as a bad challenge.
            String challengeResponse = getIccSimChallengeResponse(context, data);
            if (challengeResponse == null) {
                throw new AKAException(AKAException.ERROR_SIM_IF_FAILURE);
            }

            // EAP AKA challenge response parse - RES/IK/CK
            UsimRspParser rspParser = new UsimRspParser();
            boolean bRet = rspParser.parse(challengeResponse);
            if (!bRet) {
                throw new AKAException(AKAException.ERROR_AKA_AUTH_FAILURE);
            }

            // Make Kout
            EAPAkaKey aka_key = new EAPAkaKey();
            // The key comes from the trimmed identity bytes in the platform default charset
            // together with IK and CK; false means no key could be made.
            bRet = aka_key.init(imsiEap.trim().getBytes(), rspParser.getIk(), rspParser.getCk());
            if (!bRet) {
                throw new AKAException(AKAException.ERROR_AKA_AUTH_FAILURE);
            }

            // Make AKA challenge response packet
            byte[] res = rspParser.getRes();
            byte[] kaut = aka_key.getKout();

            byte[] packet = eapAkaChallenge.makeAKAChallengeResponse(res, kaut);
            // A null packet gives a null return instead of an exception, so callers of this path
            // must check for null.
            return (packet != null) ? Base64.encodeToString(packet, Base64.NO_WRAP).trim() : null;
        } catch (Exception e) {
            Logger.E(e);
            throw AKAException.newAKAException(e);
        }
    }

    /**
     * This path needs no subscriber identity; the nonce alone carries RAND and AUTN.
     */
    public static String getDigestAkaChallengeResponse(Context context, String nonce) throws AKAException {
        Logger.D("getDigestAkaChallengeResponse");

        try {
            if (context == null || nonce == null) {
                throw new AKAException(AKAException.ERROR_AKA_AUTH_FAILURE);
            }

            DigestAkaChallenge digestAkaChallenge = new DigestAkaChallenge();
            if (!digestAkaChallenge.parse(nonce)) {
                throw new AKAException(AKAException.ERROR_AKA_AUTH_FAILURE);
            }

            // Digest AKA challenge - RAND/AUTN
            String data = getRandAutnValue(digestAkaChallenge.getRandValue(), digestAkaChallenge.getAutnValue());

            String challengeResponse = getIccSimChallengeResponse(context, data);
            if (challengeResponse == null) {
                throw new AKAException(AKAException.ERROR_SIM_IF_FAILURE);
            }

            // USIM challenge response parse - RES/IK/CK
            UsimRspParser rspParser = new UsimRspParser();
            if (!rspParser.parse(challengeResponse)) {
                throw new AKAException(AKAException.ERROR_AKA_AUTH_FAILURE);
            }

            // make akaChallengeResponse
            byte[] akaResponse = digestAkaChallenge.makeAKAChallengeResponse(rspParser.getRes(), rspParser.getIk(),
                    rspParser.getCk());

            return Base64.encodeToString(akaResponse, Base64.NO_WRAP).trim();
        } catch (Exception e) {
            Logger.E(e);
            throw AKAException.newAKAException(e);
        }
    }

    private static String getIccSimChallengeResponse(Context context, String data) throws AKAException {
        Logger.D("getIccSimChallengeResponse (data=%s)", data);

        try {
            if (context == null || data == null) {
                throw new AKAException(AKAException.ERROR_AKA_AUTH_FAILURE);
            }

            TelephonyManager telManager = TelephonyManager.from(context);
            if (telManager == null) {
                throw new AKAException(AKAException.ERROR_SIM_IF_FAILURE);
            }

            int simState = telManager.getSimState();
            if (simState != TelephonyManager.SIM_STATE_READY) {
                throw new AKAException(AKAException.ERROR_SIM_IF_FAILURE);
            }

            // data is the Base64 text from getRandAutnValue; the answer comes back as a string, or
            // as null, which both callers reject.
            String challengeResponse = telManager.getIccAuthentication(TelephonyManager.APPTYPE_USIM,
                    TelephonyManager.AUTHTYPE_EAP_AKA, data);
            // the response carries RES/IK/CK, so only its presence is logged
            Logger.D("challengeResponse received=%b", challengeResponse != null);

            return challengeResponse;
        } catch (Exception e) {
            Logger.E(e);
            throw AKAException.newAKAException(e);
        }
    }

    /**
     * Packs RAND and AUTN as two length-prefixed 16-byte fields, 0x10 RAND 0x10 AUTN, for 34 bytes
     * in all. Only the first 16 bytes of each array are used, and a shorter non-empty array makes
     * arraycopy throw. Null or empty input returns null, which getIccSimChallengeResponse rejects
     * as an auth failure.
     */
    private static String getRandAutnValue(byte[] rand, byte[] autn) {
        Logger.D("getRandAutnValue");

        if (rand != null && rand.length > 0 && autn != null && autn.length > 0) {
            // length-prefixed RAND followed by length-prefixed AUTN
            byte[] randAutn = new byte[34];

            randAutn[0] = (byte) 0x10;
            System.arraycopy(rand, 0, randAutn, 1, 16);
            randAutn[17] = (byte) 0x10;
            System.arraycopy(autn, 0, randAutn, 18, 16);

            Logger.D("RandAutnValue : " + EAPAkaUtils.bytArrayToHex(randAutn));

            // Base64.DEFAULT ends the 48-character encoding of 34 bytes with a newline, which trim
            // removes; at this length no line break falls inside the text.
            return Base64.encodeToString(randAutn, Base64.DEFAULT).trim();
        }

        return null;
    }
}
