/*
 * Drives the pin request, pin transfer and available-pin screens through their views, then checks
 * both what they show and what the backend recorded. Every request test starts from
 * openPinRequest, so spinner positions chosen later always refer to loaded entries. The request
 * tests walk the validation messages in the order the screen checks them and then submit. The
 * cheque test also points external storage at a temporary folder so a camera capture and a gallery
 * pick can be played through. The transfer and listing tests read their rows off a RecyclerView
 * that rows lays out by hand.
 */
package com.zalrelio.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Spinner
import com.zalrelio.AppTest
import com.zalrelio.R
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

class PinsTest : AppTest() {

    /**
     * Signs in, opens the request screen and waits for four bank entries. The package spinner then
     * holds a prompt at position 0, so positions 1 and 2 pick the two packages.
     */
    private fun openPinRequest(): PinRequestActivity {
        signIn()
        val a = launch(PinRequestActivity::class.java)
        waitUntil("packages and banks") { items(a, R.id.spinner_bank).size == 4 }
        assertEquals(listOf("Select Package", "Silver", "Gold"), items(a, R.id.spinner_package))
        return a
    }

    @Test
    fun pinRequestByPinWalletIssuesPins() {
        val a = openPinRequest()
        // Position 0 of the payment-mode spinner is the prompt. Position 2 is the mode both this
        // test and the cash-path test use, and it draws on the pin wallet.
        select(a, R.id.spinner_payment_mode, 2)
        select(a, R.id.spinner_package, 1)
        type(a, R.id.et_quantity, "2")
        // The amount fills itself from package and quantity: 2 pins giving 3000.0 means 1500.0 per
        // pin of the first package. That matches the amount typed for one pin in the cheque test.
        assertEquals("3000.0", text(a, R.id.et_amount))
        click(a, R.id.tv_submit)
        waitForToast("2 pin(s) issued")
        assertTrue(a.isFinishing)
        // The balance ends at 4000.0 after a 3000.0 charge, so the wallet held 7000.0 before. The
        // two new pins take the next ids, 7 and 8.
        assertEquals(4000.0, backend.pinWallet("LKM100001").balance, 0.001)
        assertEquals(listOf("7", "8"), backend.pinRequests.single().pinIds)
        // The most recently issued pin must belong to the same member whose wallet paid for it.
        assertEquals("LKM100001", backend.pins.last().ownerId)
    }

    @Test
    fun cashPathChecksPackageQuantityAmountAndShowsRefusal() {
        val a = openPinRequest()
        // Each submitFor comes with one more field filled than the last and names the message for
        // the first field still missing. The order of these steps is therefore the order the
        // screen validates in.
        submitFor(a, "Please select the payment mode.")
        select(a, R.id.spinner_payment_mode, 2)
        submitFor(a, "Please select a package.")
        select(a, R.id.spinner_package, 2)
        submitFor(a, "Please enter the quantity.")
        type(a, R.id.et_quantity, "3")
        // The amount is cleared after the quantity is typed because the quantity refills it.
        // Without this the amount check would never be reached.
        type(a, R.id.et_amount, "")
        submitFor(a, "Please enter the amount.")
        // Retyping the quantity refills the amount for 3 pins of the second package. The backend
        // refuses that for the wallet balance, so no request is recorded.
        type(a, R.id.et_quantity, "3")
        click(a, R.id.tv_submit)
        waitForToast("Insufficient pin wallet balance")
        assertTrue(backend.pinRequests.isEmpty())
    }

    @Test
    fun chequePathAsksInOrderThenSendsTheChosenScreenshot() {
        val a = openPinRequest()
        // Position 3 is the cheque or transfer mode. Choosing it shows the bank spinner, and the
        // payment-mode message no longer comes first: package, bank, cheque number and date are
        // checked in that order.
        select(a, R.id.spinner_payment_mode, 3)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.spinner_bank).visibility)
        submitFor(a, "Please select a package.")
        select(a, R.id.spinner_package, 1)
        submitFor(a, "Please select the bank.")
        select(a, R.id.spinner_bank, 2)
        submitFor(a, "Please enter the cheque or transfer number.")
        type(a, R.id.et_cheque_no, "CHQ778")
        submitFor(a, "Please select the cheque or transfer date.")
        click(a, R.id.et_cheque_date)
        // Idling the main looper lets the date picker opened by the click be committed, so it can
        // be found by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // onDateSet takes a zero-based month, so month index 2 shows as 3, written after the day.
        a.onDateSet(a.fragmentManager.findFragmentByTag("datepicker") as DatePickerDialog, 2024, 2, 5)
        assertEquals("5/3/2024", text(a, R.id.et_cheque_date))
        submitFor(a, "Please enter the quantity.")
        type(a, R.id.et_quantity, "1")
        type(a, R.id.et_amount, "")
        submitFor(a, "Please enter the amount.")
        type(a, R.id.et_amount, "1500.0")
        // The screenshot is the last check; this message appears only once every earlier field is
        // valid.
        submitFor(a, "Please attach the payment screenshot.")

        // as on a phone: mounted storage holding the public picture folders
        val sd = java.nio.file.Files.createTempDirectory("sd")
        // Both the storage root and the public folder point at the temporary directory, so the
        // file the screen prepares for the camera lands under it, where the walk below can find
        // it.
        ShadowEnvironment.setExternalStorageDirectory(sd)
        ShadowEnvironment.setExternalStoragePublicDirectory(sd)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        click(a, R.id.ll_screenshot)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cameraLayout).performClick()
        // No camera runs. The test takes the intent the screen started for a result and checks
        // that it asks for a capture into a file given by EXTRA_OUTPUT.
        val camera = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        assertTrue(camera.hasExtra(MediaStore.EXTRA_OUTPUT))
        // The screen created its output file under the temporary storage before starting the
        // capture. Exactly one file with that name ending must exist, or single throws.
        val shot = sd.toFile().walk().single { it.name.endsWith("bmh") }
        // An 8 by 8 JPEG written into that file plays the camera's part, so the screen has a real
        // image to decode when the result arrives.
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", shot)
        // The result carries no data Intent, so the screen has to read the image from the file it
        // chose itself.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null)
        val preview = a.findViewById<android.widget.ImageView>(R.id.iv_screenshot)
        // The camera's drawable is kept so the gallery pick can be shown to replace it.
        val taken = preview.drawable
        assertEquals(View.VISIBLE, preview.visibility)
        click(a, R.id.ll_screenshot)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.galleryLayout).performClick()
        val gallery = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, gallery.action)

        // The gallery file is a copy of the captured JPEG under another name in the same folder.
        // It decodes the same way but has a distinct path.
        val jpeg = File(shot.parent, "picked.jpg")
        shot.copyTo(jpeg)
        pickFromGallery(a, gallery, jpeg)
        // A new drawable object shows the preview was rebuilt from the gallery file rather than
        // left over from the camera.
        assertTrue(preview.drawable != null && preview.drawable !== taken)
        click(a, R.id.tv_submit)
        waitForToast("Pin request #1 submitted")
        val req = backend.pinRequests.single()
        // Bank position 2 is sent as bank id 2, and the date goes as it stands in the field. New
        // requests start as Pending.
        assertEquals(listOf("Cheque", "2", "CHQ778", "5/3/2024", "Pending"), listOf(req.paymentMode, req.bankId, req.chequeNo, req.chequeDate, req.status))
        assertTrue(req.screenshotLength > 0)
        sd.toFile().deleteRecursively()
    }

    /** The gallery answers with [jpeg], as a gallery app hands back its content uri. */
    private fun pickFromGallery(a: Activity, gallery: Intent, jpeg: File) {
        // The uri only has to match the one the cursor is registered under; nothing is read from
        // it.
        val picked = android.net.Uri.parse("content://gallery.example/images/7")
        // The cursor answers every column lookup with index 0 and every string with the path of
        // jpeg, so whichever column the screen asks for, it gets that path. close does nothing, so
        // the screen may close it freely.
        shadowOf(a.contentResolver).setCursor(picked, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getColumnIndex(name: String) = 0
            override fun getString(i: Int) = jpeg.path
            override fun close() {}
        })
        // The pick comes back as a result whose data holds the content uri, the way a reply to
        // ACTION_PICK carries it.
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(picked))
    }

    @Test
    fun aPhotoThatCannotBeSavedIsNeitherTakenNorAttached() {
        val a = openPinRequest()
        // mounted storage where plain files stand where the app's folders go
        val sd = java.nio.file.Files.createTempDirectory("sd").toFile()
        // A plain file is made the storage root, so no folder can be created beneath it.
        val blocked = File(sd, "blocked").apply { writeText("") }
        ShadowEnvironment.setExternalStorageDirectory(blocked.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(sd.toPath())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // A plain file named CameraPicture also sits in the public pictures folder and blocks that
        // place too. With both places blocked, the photo has nowhere to be saved.
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CameraPicture").writeText("")
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        click(a, R.id.ll_screenshot)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cameraLayout).performClick()
        // The failure shows the photo-file error and starts no camera activity, so nothing waits
        // for a result.
        assertEquals(app.getString(R.string.photo_file_error), toast())
        assertNull(shadowOf(a).nextStartedActivityForResult)

        click(a, R.id.ll_screenshot)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.galleryLayout).performClick()
        // The picked JPEG itself is valid, yet with the folders blocked the pick still ends in the
        // same error and nothing is attached.
        val jpeg = File(sd, "picked.jpg")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg)
        pickFromGallery(a, shadowOf(a).nextStartedActivityForResult.intent, jpeg)
        assertEquals(app.getString(R.string.photo_file_error), toast())
        // Submitting still stops at the first check, payment mode.
        submitFor(a, "Please select the payment mode.")
        sd.deleteRecursively()
    }

    /**
     * A RecyclerView makes no holders until it is measured and laid out, so it is laid out at
     * full-screen size first. Every adapter position must then have a holder, or the !! throws;
     * that holds for the short lists used here.
     */
    private fun rows(rv: RecyclerView): List<View> {
        rv.measure(0, 0); rv.layout(0, 0, 1080, 1920)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun pinTexts(rv: RecyclerView) = rows(rv).map { it.findViewById<android.widget.TextView>(R.id.tv_pin_number).text.toString() }

    @Test
    fun pinTransferMovesCheckedPinsAndReloads() {
        signIn()
        val a = launch(PinTransferActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recycler_view)
        // Three pins must be loaded for the signed-in member before any click.
        waitUntil("pins") { rv.adapter!!.itemCount == 3 }
        // On this screen button_search sends the transfer. The member id is checked before the pin
        // selection, and both checks show their toast at once.
        click(a, R.id.button_search)
        assertEquals("To Member Id cannot be blank.", toast())
        type(a, R.id.et_member, "LKM100001")
        click(a, R.id.button_search)
        assertEquals("Select atleast one Pin", toast())
        // Clicking a row toggles its check; the first and third of the three pins are chosen.
        rows(rv).let { it[0].performClick(); it[2].performClick() }
        click(a, R.id.button_search)
        // Sending to one's own id is refused by the backend, so that message arrives later and is
        // waited for, unlike the two checks above.
        waitForToast("You cannot transfer pins to yourself")
        type(a, R.id.et_member, "LKM100002")
        click(a, R.id.button_search)
        waitForToast("2 pin(s) transferred to Priya Sharma (LKM100002)")
        // After the transfer the list reloads and keeps only the unchecked middle pin.
        waitUntil("reload") { rv.adapter!!.itemCount == 1 }
        assertEquals(listOf("Pin No : 4827163951"), pinTexts(rv))
        // The receiver ends with three pins: the two moved here plus one it already owned.
        assertEquals(listOf("1", "3", "6"), backend.pins.filter { it.ownerId == "LKM100002" }.map { it.id })
        // With the backend down, transferring the remaining pin shows the generic request-failed
        // message.
        whileBackendDown {
            rows(rv)[0].performClick()
            click(a, R.id.button_search)
            waitForToast(app.getString(R.string.request_failed))
        }
    }

    @Test
    fun availablePinListsThePinsOfTheStatus() {
        signIn()
        // The Status extra chooses which pins are listed, and the header shows it as the status
        // followed by Pin.
        val a = launch(AvailablePinActivity::class.java, "Status" to "Used")
        val rv = a.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("pins") { rv.adapter!!.itemCount == 2 }
        assertEquals("Used Pin", text(a, R.id.header))
        assertEquals(listOf("Pin No : 6049385172", "Pin No : 7150496283"), pinTexts(rv))
        assertEquals("For Member : LKM100004 Sneha Joshi", rows(rv)[0].findViewById<android.widget.TextView>(R.id.tv_pin_member).text.toString())
        // A member with no pins of that status gets a toast instead of rows.
        signIn("LKM100003")
        launch(AvailablePinActivity::class.java, "Status" to "Available")
        waitForToast("No pins found")
    }
}
