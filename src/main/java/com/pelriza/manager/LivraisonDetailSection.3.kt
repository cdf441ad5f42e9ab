@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Section listing the lines of a delivery: crossed-out lines are shown with [LigneBarree],
 * the others with [LigneProduit] inside a box that can be scrolled into view.
 */
internal class LivraisonDetailSection(
    private val lignes: List<JSONObject>,
    private val fini: Boolean,
    private val portee: CoroutineScope,
    private val quandChange: () -> Unit,
    private val restoId: String,
    private val id: String,
    private val demandeurs: MutableMap<Int, BringIntoViewRequester>,
    private val lState: MutableState<JSONObject>,
    private val messageState: MutableState<String>,
    private val copieState: MutableState<Boolean>,
    private val alerteState: MutableState<Int?>,
    private val clignoteState: MutableState<Boolean>,
    private val suivanteState: MutableState<Int?>,
    private val lv: JSONObject,
    private val photo: (Boolean) -> Unit,
    private val cibleState: MutableState<Pair<String, Int?>>,
    private val choixPhotoLigneState: MutableState<JSONObject?>,
    private val grandState: MutableState<String?>,
    private val problemePourState: MutableState<JSONObject?>,
    private val nomPourState: MutableState<JSONObject?>,
    private val menuPourState: MutableState<JSONObject?>
) : (ColumnScope, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        section: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        // When the masked change flags equal 16 and the composer allows skipping, the previous
        // output is kept and nothing below runs.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(
                800322646,
                changed,
                -1,
                "com.pelriza.manager.LivraisonDetail.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Livraisons.kt:321)"
            )
            // The counter is used only to put a separator before every line except the first. An
            // empty list emits nothing.
            var index = 0
            for (l in this@LivraisonDetailSection.lignes) {
                val i = index++
                composer.startReplaceGroup(1783586316)
                if (i > 0) SeparateurKP(16, composer, 6, 0)
                composer.endReplaceGroup()
                if (l.barree()) {
                    // Each branch sits in its own keyed group, so a line that switches between
                    // crossed-out and normal does not reuse the other branch's slots.
                    composer.startReplaceGroup(1629177466)
                    composer.startReplaceGroup(1629178392)
                    // The callback is rebuilt only when something it captures and that is listed
                    // here changes. Otherwise the remembered instance is passed again, so
                    // LigneBarree sees the same callback. changedInstance compares by identity, so
                    // a new JSONObject with equal content still counts as a change.
                    val restaureCle = composer.changedInstance(portee) or
                            composer.changed(quandChange) or
                            composer.changed(restoId) or
                            composer.changed(id) or
                            composer.changedInstance(l)
                    // Remembered values are read by position inside the group. Reordering or
                    // removing a group shifts which slot each callback reads back.
                    var restaureMemo: Any? = composer.rememberedValue()
                    // Composer.Empty marks a slot that has never been written, which happens on
                    // the first composition of this line.
                    if (restaureCle || restaureMemo === Composer.Empty) {
                        val f: () -> Unit = {
                            livraisonDetailMaj(
                                restoId, id, portee, quandChange, lState, messageState, copieState, l,
                                mapOf("etat" to "barree_ok")
                            )
                        }
                        composer.updateRememberedValue(f)
                        restaureMemo = f
                    }
                    val restaureLambda: () -> Unit =
                        restaureMemo as Function0<Unit>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1629179958)
                    val suppriCle = composer.changedInstance(portee) or
                            composer.changed(quandChange) or
                            composer.changed(restoId) or
                            composer.changed(id) or
                            composer.changedInstance(l)
                    var suppriMemo: Any? = composer.rememberedValue()
                    if (suppriCle || suppriMemo === Composer.Empty) {
                        val f: () -> Unit = {
                            livraisonDetailMaj(
                                restoId, id, portee, quandChange, lState, messageState, copieState, l,
                                mapOf("etat" to "a_faire")
                            )
                        }
                        composer.updateRememberedValue(f)
                        suppriMemo = f
                    }
                    val suppriLambda: () -> Unit =
                        suppriMemo as Function0<Unit>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1629181557)
                    val commanderCle = composer.changedInstance(portee) or
                            composer.changed(quandChange) or
                            composer.changed(restoId) or
                            composer.changed(id) or
                            composer.changedInstance(l)
                    var commanderMemo: Any? = composer.rememberedValue()
                    if (commanderCle || commanderMemo === Composer.Empty) {
                        val f: () -> Unit = {
                            livraisonDetailMaj(
                                restoId, id, portee, quandChange, lState, messageState, copieState, l,
                                mapOf("etat" to "barree")
                            )
                        }
                        composer.updateRememberedValue(f)
                        commanderMemo = f
                    }
                    val commanderLambda: () -> Unit =
                        commanderMemo as Function0<Unit>
                    composer.endReplaceGroup()
                    LigneBarree(
                        l,
                        fini,
                        restaureLambda,
                        suppriLambda,
                        commanderLambda,
                        composer,
                        0
                    )
                    composer.endReplaceGroup()
                } else {
                    composer.startReplaceGroup(1629184550)
                    // The requester is kept per line id in the shared map, so it survives
                    // recomposition and the same instance can be used to scroll that line into
                    // view. Entries are never removed here. A line without "id" reads as 0, so all
                    // such lines share one requester and one highlight key.
                    val demandeur = demandeurs.getOrPut(l.optInt("id")) { BringIntoViewRequester() }
                    val modifier: Modifier = Modifier.bringIntoViewRequester(demandeur)
                    val ligneId: Int = l.optInt("id")
                    // The alerted line is tinted red (stronger while blinking), the next line to check blue.
                    val fond: Color = if (alerteState.value == ligneId) {
                        Palette.rouge.copy(alpha = if (clignoteState.value) 0.28f else 0.1f)
                    } else if (suivanteState.value == ligneId) {
                        Palette.bleu.copy(alpha = 0.14f)
                    } else {
                        Color.Transparent
                    }
                    // The tint is applied after the bring-into-view modifier, on the same box that
                    // is scrolled to.
                    val boxModifier = modifier.background(fond)
                    sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
                    // Content is aligned top-start, and the false argument is passed as is to the
                    // cached Box measure policy.
                    val measurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                    sourceInformationMarkerStart(
                        composer,
                        -1323940314,
                        "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh"
                    )
                    val compositeKeyHash = composer.compoundKeyHash
                    val localMap = composer.currentCompositionLocalMap
                    val materialized = composer.materialize(boxModifier)
                    val factory = ComposeUiNode.Constructor
                    sourceInformationMarkerStart(
                        composer,
                        -692256719,
                        "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
                    )
                    if (composer.applier !is Applier<*>) invalidApplier()
                    composer.startReusableNode()
                    // The node is created on the first pass and reused on later passes, which
                    // keeps its layout state.
                    if (composer.inserting) composer.createNode(factory) else composer.useNode()
                    val updater = Updater<ComposeUiNode>(composer)
                    updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    // The composite key hash is pushed to the node only on creation or when it
                    // differs from the value remembered from the last pass.
                    if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                        composer.updateRememberedValue(compositeKeyHash)
                        composer.apply(compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
                    }
                    updater.set(materialized, ComposeUiNode.SetModifier)
                    sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
                    // This is read from the delivery, not the line. A missing key defaults to
                    // true, so the photo is optional only when "photoObligatoire" is explicitly
                    // false.
                    val photoFacultative = !lv.optBoolean("photoObligatoire", true)

                    composer.startReplaceGroup(2014818194)
                    val recuCle = composer.changedInstance(portee) or
                            composer.changed(quandChange) or
                            composer.changed(restoId) or
                            composer.changed(id) or
                            composer.changedInstance(l)
                    var recuMemo: Any? = composer.rememberedValue()
                    if (recuCle || recuMemo === Composer.Empty) {
                        val f: () -> Unit = {
                            livraisonDetailMaj(
                                restoId, id, portee, quandChange, lState, messageState, copieState, l,
                                mapOf("etat" to "recu")
                            )
                        }
                        composer.updateRememberedValue(f)
                        recuMemo = f
                    }
                    val onRecu: () -> Unit = recuMemo as Function0<Unit>
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(2014820290)
                    // This callback captures only l and photo, so those are its only keys.
                    val photoCle = composer.changedInstance(l) or composer.changed(photo)
                    var photoMemo: Any? = composer.rememberedValue()
                    if (photoCle || photoMemo === Composer.Empty) {
                        // The target must be set before photo(false) runs, so the photo is
                        // attached to this line.
                        val f: () -> Unit = {
                            cibleState.value = "ligne" to l.optInt("id")
                            photo(false)
                        }
                        composer.updateRememberedValue(f)
                        photoMemo = f
                    }
                    val onPhotoLigne: () -> Unit = photoMemo as Function0<Unit>
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(2014822182)
                    val choixPhotoCle = composer.changedInstance(l)
                    var choixPhotoMemo: Any? = composer.rememberedValue()
                    if (choixPhotoCle || choixPhotoMemo === Composer.Empty) {
                        val f: () -> Unit = { choixPhotoLigneState.value = l }
                        composer.updateRememberedValue(f)
                        choixPhotoMemo = f
                    }
                    val onChoixPhotoLigne: () -> Unit = choixPhotoMemo as Function0<Unit>
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(2014824216)
                    val choixCle = composer.changedInstance(portee) or
                            composer.changed(quandChange) or
                            composer.changed(restoId) or
                            composer.changed(id) or
                            composer.changedInstance(l)
                    var choixMemo: Any? = composer.rememberedValue()
                    if (choixCle || choixMemo === Composer.Empty) {
                        // The selected index is applied through livraisonDetailAct, which also
                        // receives the scope, refresh callback and state holders.
                        val f: (Int) -> Unit = { choix ->
                            livraisonDetailAct(portee, quandChange, lState, messageState, copieState) {
                                appliquerChoix(restoId, id, l, choix)
                            }
                        }
                        composer.updateRememberedValue(f)
                        choixMemo = f
                    }
                    val onChoix: (Int) -> Unit = choixMemo as Function1<Int, Unit>
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(2014829405)
                    // With no keys, this callback is created once on the first composition and
                    // reused on every later pass.
                    var grandMemo: Any? = composer.rememberedValue()
                    if (grandMemo === Composer.Empty) {
                        val f: (String) -> Unit = { grandState.value = it }
                        composer.updateRememberedValue(f)
                        grandMemo = f
                    }
                    val onGrand: (String) -> Unit = grandMemo as Function1<String, Unit>
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(2014830210)
                    val quantiteCle = composer.changedInstance(portee) or
                            composer.changed(quandChange) or
                            composer.changed(restoId) or
                            composer.changed(id) or
                            composer.changedInstance(l)
                    var quantiteMemo: Any? = composer.rememberedValue()
                    if (quantiteCle || quantiteMemo === Composer.Empty) {
                        // The flag passed to avecType is true only when a quantity was entered and
                        // it differs from d(l, "qte_bl"). For example, with qte_bl 12.0, entering
                        // 10.0 gives true, entering 12.0 gives false, and clearing the field
                        // (null) gives false.
                        val f: (Double?) -> Unit = { qte ->
                            livraisonDetailMaj(
                                restoId, id, portee, quandChange, lState, messageState, copieState, l,
                                mapOf(
                                    "qte_lue" to qte,
                                    "remarque_type" to avecType(l, "quantite", qte != null && qte != d(l, "qte_bl"))
                                )
                            )
                        }
                        composer.updateRememberedValue(f)
                        quantiteMemo = f
                    }
                    val onQuantiteLue: (Double?) -> Unit = quantiteMemo as Function1<Double?, Unit>
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(2014834211)
                    val problemeCle = composer.changedInstance(l)
                    var problemeMemo: Any? = composer.rememberedValue()
                    if (problemeCle || problemeMemo === Composer.Empty) {
                        val f: () -> Unit = { problemePourState.value = l }
                        composer.updateRememberedValue(f)
                        problemeMemo = f
                    }
                    val onSignalerProbleme: () -> Unit = problemeMemo as Function0<Unit>
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(2014835102)
                    val nomCle = composer.changedInstance(l)
                    var nomMemo: Any? = composer.rememberedValue()
                    if (nomCle || nomMemo === Composer.Empty) {
                        val f: () -> Unit = { nomPourState.value = l }
                        composer.updateRememberedValue(f)
                        nomMemo = f
                    }
                    val onNomProduit: () -> Unit = nomMemo as Function0<Unit>
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(2014835871)
                    val menuCle = composer.changedInstance(l)
                    var menuMemo: Any? = composer.rememberedValue()
                    if (menuCle || menuMemo === Composer.Empty) {
                        val f: () -> Unit = { menuPourState.value = l }
                        composer.updateRememberedValue(f)
                        menuMemo = f
                    }
                    val onProduitDetails: () -> Unit = menuMemo as Function0<Unit>
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(2014837653)
                    // This sets the same "a_faire" state as the remove action on crossed-out
                    // lines.
                    val aFaireCle = composer.changedInstance(portee) or
                            composer.changed(quandChange) or
                            composer.changed(restoId) or
                            composer.changed(id) or
                            composer.changedInstance(l)
                    var aFaireMemo: Any? = composer.rememberedValue()
                    if (aFaireCle || aFaireMemo === Composer.Empty) {
                        val f: () -> Unit = {
                            livraisonDetailMaj(
                                restoId, id, portee, quandChange, lState, messageState, copieState, l,
                                mapOf("etat" to "a_faire")
                            )
                        }
                        composer.updateRememberedValue(f)
                        aFaireMemo = f
                    }
                    val onRemettreAFaire: () -> Unit = aFaireMemo as Function0<Unit>
                    composer.endReplaceGroup()

                    LigneProduit(
                        restoId,
                        id,
                        l,
                        fini,
                        photoFacultative,
                        onRecu,
                        onPhotoLigne,
                        onChoixPhotoLigne,
                        onChoix,
                        onGrand,
                        onQuantiteLue,
                        onSignalerProbleme,
                        onNomProduit,
                        onProduitDetails,
                        onRemettreAFaire,
                        composer,
                        805306368,
                        0
                    )
                    // The markers close in reverse order of opening: Box content, then the node,
                    // then ReusableComposeNode, Layout and Box.
                    sourceInformationMarkerEnd(composer)
                    composer.endNode()
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerEnd(composer)
                    composer.endReplaceGroup()
                }
            }
            // This closes the trace section, and runs only if tracing is active, the same
            // condition as the start.
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
