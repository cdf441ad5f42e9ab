// Remplaçant du service extérieur qui lit les factures (IA) pour en tirer les prix des produits : il ne peut pas
// être obtenu ici. Ce remplaçant ne lit rien : la facture reçue est marquée « pas lue », avec la raison.
package com.pelriza.serveur

import org.json.JSONObject

object LecteurFactures {
    /** Lit la facture [contenu] (base64, de type [type]) et met son statut dans [f]. */
    fun lire(f: JSONObject, type: String, contenu: String) {
        if (contenu.isEmpty()) f.put("statut", "erreur").put("erreur", "fichier vide")
        else f.put("statut", "erreur").put("erreur", "lecture automatique des factures indisponible ($type)")
    }
}
