/*
 * Tests the invite-code screen end to end, and the repository's two private JSON parsers for
 * invite codes. The first test opens home signed in, reaches the invite page through the drawer
 * and waits for the account's codes. It then checks copying and generating, and finally resets the
 * panel so that a second generate fails with a toast. The second test reaches parseInviteCodes and
 * the suspending parseGeneratedInviteCode by reflection. It feeds them each JSON shape they accept
 * and the shapes that must give nothing.
 */
package com.rentevel.client

import android.content.ClipboardManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.rentevel.client.HostSteps.app
import com.rentevel.client.HostSteps.openHomeSignedIn
import com.rentevel.client.HostSteps.waitForToast
import com.rentevel.client.adapter.InviteCodeAdapter
import com.rentevel.client.data.AppRepository
import com.rentevel.client.databinding.FragmentInviteBinding
import com.rentevel.client.databinding.ItemInviteCodeBinding
import com.rentevel.client.model.InviteCode
import com.rentevel.client.ui.InviteFragment
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import panel.PanelServer

@RunWith(RobolectricTestRunner::class)
class InviteTest {
    @Test
    fun inviteScreenListsGeneratesAndCopiesCodes() {
        val main = openHomeSignedIn().get()
        // performIdentifierAction fires the drawer item as a tap would, so navigation goes through
        // the activity's own item listener.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_invite, 0)
        Host.waitFor("the invite screen") { main.navController.currentDestination?.id == R.id.nav_invite }
        // The NavHostFragment inside fragmentContainer holds the visible page as its primary
        // navigation fragment.
        val fragment = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
            .childFragmentManager.primaryNavigationFragment as InviteFragment
        val screen = FragmentInviteBinding.bind(fragment.requireView())
        // Gives null while the row at that position is not laid out, which the wait below relies
        // on.
        fun row(position: Int) = screen.recyclerInviteCodes.findViewHolderForAdapterPosition(position)
            ?.let { ItemInviteCodeBinding.bind(it.itemView) }
        // A bound second row means both of the account's codes are on screen.
        Host.waitFor("the account's codes") { row(1) != null }
        assertEquals("Ak7pQ2xz", screen.textInviteCode.text)
        assertEquals("未使用", row(0)!!.chipStatus.text)
        assertEquals("已使用", row(1)!!.chipStatus.text)
        val clipboard = app().getSystemService(ClipboardManager::class.java)
        // Copy on a row puts that row's code on the clipboard and shows a toast.
        row(1)!!.btnCopy.performClick()
        assertEquals("Mn3rT8wb", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(app().getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast())

        screen.btnGenerate.performClick()
        val adapter = screen.recyclerInviteCodes.adapter as InviteCodeAdapter
        // The account starts with two codes, so a count of three means the new code arrived; it is
        // expected at the head of currentList.
        Host.waitFor("the generated code listed") { adapter.itemCount == 3 }
        val generated = adapter.currentList[0].code
        assertEquals(8, generated.length)
        // The new code also becomes the one shown in the header field.
        assertEquals(generated, screen.textInviteCode.text)

        screen.btnCopy.performClick()
        assertEquals(generated, clipboard.primaryClip!!.getItemAt(0).text)

        // The panel forgets the session: generating again fails with a toast.
        PanelServer.shared().reset()
        screen.btnGenerate.performClick()
        // The request fails away from the main thread, so the toast is polled for rather than read
        // at once.
        waitForToast(app().getString(R.string.invite_generate_failed))
    }

    @Test
    fun inviteParsersAcceptTheirShapes() {
        val repository = AppRepository(app())
        // parseGeneratedInviteCode is a suspend function, so at the JVM level it takes a
        // Continuation as its last parameter.
        val codes = AppRepository::class.java.getDeclaredMethod("parseInviteCodes", JsonElement::class.java)
        val generated = AppRepository::class.java.getDeclaredMethod(
            "parseGeneratedInviteCode", JsonElement::class.java, Continuation::class.java
        )
        codes.isAccessible = true
        generated.isAccessible = true
        fun json(text: String?) = text?.let(JsonParser::parseString)
        @Suppress("UNCHECKED_CAST")
        fun parseCodes(text: String?) = codes.invoke(repository, json(text)) as List<InviteCode>
        // suspendCoroutineUninterceptedOrReturn passes the running continuation to the reflective
        // call. A value returned directly becomes the result; if the method suspends instead, the
        // coroutine resumes with its later result.
        fun parseGenerated(text: String?) = runBlocking {
            suspendCoroutineUninterceptedOrReturn<String?> { generated.invoke(repository, json(text), it) }
        }

        // In this mixed list, a string id and a string timestamp become numbers, and status true
        // becomes 1. An entry with only invite_code keeps its code and takes defaults for the
        // rest. The entry without any code and the bare string are dropped, leaving the two
        // expected items.
        val list = """[{"id":"4","code":"A1","status":true,"created_at":"1700000000","updated_at":5},
            {"invite_code":"B2"},{"id":9},"C3"]"""
        val expected = listOf(InviteCode(4, "A1", 1, 1700000000L, 5L), InviteCode(0, "B2", 0, 0L, null))
        assertEquals(expected, parseCodes(list))
        // An object holding the list under codes parses like the bare array; other keys such as
        // stat are ignored.
        assertEquals(expected, parseCodes("""{"codes":$list,"stat":[0,2]}"""))
        // Null, a bare string, and a list under any key other than codes all give an empty list
        // rather than an error.
        for (other in listOf(null, "\"A1\"", """{"data":$list}""")) {
            assertEquals(emptyList<InviteCode>(), parseCodes(other))
        }

        // A generated code is read from a bare string, from a code or invite_code field, or from
        // the first object of an array.
        for (shape in listOf("\"C3\"", """{"code":"C3"}""", """{"invite_code":"C3"}""", """[{"code":"C3"}]""")) {
            assertEquals("C3", parseGenerated(shape))
        }
        // A bare number comes back as its text.
        assertEquals("12345", parseGenerated("12345"))
        // Null, false, an empty object and an empty array give null.
        for (empty in listOf(null, "false", "{}", "[]")) assertNull(parseGenerated(empty))
    }
}
