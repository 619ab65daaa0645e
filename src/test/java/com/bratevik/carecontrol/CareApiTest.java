package com.bratevik.carecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bratevik.alarmservice.io.client.AlarmsClient;
import com.bratevik.carecontrol.io.CcRequestListener;
import com.bratevik.carecontrol.io.model.AccountCredential;
import com.bratevik.carecontrol.io.model.AccountInfo;
import com.bratevik.carecontrol.io.model.AccountInfoResult;
import com.bratevik.carecontrol.io.model.Alert;
import com.bratevik.carecontrol.io.model.AlertsByType;
import com.bratevik.carecontrol.io.model.ChatData;
import com.bratevik.carecontrol.io.model.Password;
import com.bratevik.carecontrol.io.model.PatientSummary;
import com.bratevik.carecontrol.io.model.PatientsStatuses;
import com.bratevik.carecontrol.io.request.*;
import com.bratevik.carecontrol.service.ApiService;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.carecontrol.utils.Utils;
import com.bratevik.libsna.alarm.SnaAlarmBuilder;
import com.bratevik.libsna.alarm.model.initiators.AppInitiator;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import retrofit.client.Response;

/** The requests of io.request, run with a SpiceManager on ApiService as the screens do. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CareApiTest extends CareTestBase {
    /**
     * Created fresh for each test in bindApiService and stopped in stopSpiceManager.
     */
    private SpiceManager spiceManager;

    @Before
    public void bindApiService() throws Exception {
        startServer();
        // The bound-service binders must be registered before start, or the manager's bind to
        // ApiService finds no service.
        bindServices();
        spiceManager = new SpiceManager(ApiService.class);
        spiceManager.start(app);
    }

    @After
    public void stopSpiceManager() {
        spiceManager.shouldStop();
    }

    /** The parsed result, or the SpiceException the listener got (after CcRequestListener's toast). */
    private <T> Object run(SpiceRequest<T> request) throws InterruptedException {
        // A one-element array, so the anonymous listener can hand its answer back to this method.
        final Object[] answer = new Object[1];
        spiceManager.execute(request, new CcRequestListener<T>(app) {
            @Override
            protected void onSuccessResult(T result) {
                answer[0] = result;
            }

            @Override
            protected void onFailedResult(SpiceException e) {
                super.onFailedResult(e);
                answer[0] = e;
            }
        });
        // Listener callbacks are posted to the main looper, which runs only when idled here.
        // Polling stops at the first answer or after 20 s.
        for (long end = System.currentTimeMillis() + 20_000; answer[0] == null && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(10);
        }
        // A success whose result is null also leaves the slot empty and fails here as "no answer".
        assertNotNull("no answer", answer[0]);
        return answer[0];
    }

    private void assertOk(SpiceRequest<Response> request) throws InterruptedException {
        // Used for requests whose result is the raw Retrofit Response; only the HTTP status is
        // checked.
        assertEquals(200, ((Response) run(request)).getStatus());
    }

    @Test
    public void accountRequests() throws Exception {
        // Logs in with the seeded account, whose token must equal TOKEN.
        AccountCredential credential = (AccountCredential) run(new SessionLoginRequest("carer", "secret"));
        assertEquals(TOKEN, credential.token);
        assertTrue(credential.canAcknowledgeAlerts());

        AccountInfoResult result = (AccountInfoResult) run(new AccountInfoRequest(TOKEN));
        AccountInfo info = result.getInfo();
        assertEquals("carer", info.getLogin());
        assertEquals("1000000001", info.getProviderId());
        assertArrayEquals(new int[]{1}, info.getGroups());
        assertEquals(2, result.getFieldsAccess().getFirstName());
        // Index 1 picks the second seeded role; the access-groups line below uses the second group
        // the same way.
        assertEquals("Doctor", ((java.util.List<?>) run(new AccountRolesRequest(TOKEN))).get(1).toString());
        assertEquals("Ward B", ((java.util.List<?>) run(new AccountAccessGroupsRequest(TOKEN))).get(1).toString());

        // SendAccountInfoRequest is given no token, so the credential is stored first, as a login
        // would do.
        CcPrefUtil.saveCredentials(credential);
        info.setDepartment("Night care");
        assertOk(new SendAccountInfoRequest(info));
        assertEquals("Night care", server.account("carer").getAsJsonObject("info").get("department").getAsString());
        info.setPassword(new Password("new-secret", "new-secret"));
        assertOk(new SendActivationInfoRequest(TOKEN, info));
        assertEquals("new-secret", server.account("carer").get("password").getAsString());

        assertOk(new PinRequest(TOKEN));
        assertEquals(1, server.account("carer").get("pinRequests").getAsInt());
        assertOk(new SendPinRequest(TOKEN, "1234"));

        // Writes a three-byte file to upload as the avatar; then the upload and the delete are
        // each checked by reading the account again.
        File avatar = new File(app.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            out.write(new byte[]{1, 2, 3});
        }
        assertOk(new UploadAvatarRequest(TOKEN, avatar.getPath()));
        assertNotNull(((AccountInfoResult) run(new AccountInfoRequest(TOKEN))).getInfo().getAvatar());
        assertOk(new DeleteAvatarRequest(TOKEN));
        assertNull(((AccountInfoResult) run(new AccountInfoRequest(TOKEN))).getInfo().getAvatar());

        assertOk(new PasswordRecoveryRequest("carer", "carer@example.org"));
        assertTrue(server.account("carer").get("passwordReset").getAsBoolean());
    }

    @Test
    public void patientRequests() throws Exception {
        loggedIn();
        new AlarmsClient(server.getHost()).sendAlarm(new SnaAlarmBuilder(app).title("Fall").message("In the kitchen")
                .severity(4).type(1).initiator(new AppInitiator()).build(), "Bratevik-account " + TOKEN);

        PatientsStatuses statuses = (PatientsStatuses) run(new PatientsStatusesRequest());
        assertEquals("Ola Nordmann", statuses.get(0).getFullName().toString());
        assertEquals(1, statuses.get(0).careAlertCountByType.redAlertsCount);
        AlertsByType alerts = (AlertsByType) run(new GetAlertsByTypeRequest("patient-token-1"));
        Alert alert = alerts.redAlerts.get(0);
        assertEquals("Fall", alert.title);
        assertTrue(alerts.yellowAlerts.isEmpty());
        assertOk(new AcknowledgeAlertRequest("patient-token-1", alert.token));
        assertTrue(server.events().isEmpty());

        assertOk(new SendServiceRequest("patient-token-2", true));
        assertTrue(server.patient("patient-token-2").get("serviceRequest").getAsBoolean());
        PatientSummary summary = (PatientSummary) run(new GetPatientSummaryRequest("patient-token-1"));
        assertEquals("P-1", summary.patientId);
        assertEquals("RX-1", summary.projects.get(0).rxNumber);
        ChatData chat = (ChatData) run(new PatientsChatRequest("patient-token-1", true));
        // The chat URL must end with this device's id and the video fragment.
        assertTrue(chat.url.endsWith("#" + Utils.getUserDeviceId() + "/video"));

        DateTime from = new DateTime(2016, 7, 1, 0, 0);
        // Asks for a seven-day report covering the two listed types.
        assertOk(new RequestReportRequest("patient-token-1", "secret", from, from.plusDays(7), new int[]{1, 4}));
        // isEqual compares instants, so a different time zone in the parsed string still matches.
        assertTrue(from.isEqual(DateTime.parse(server.reports().get(0).get("dateFrom").getAsString())));
    }

    @Test
    public void failuresReachTheListenerWithTheServerMessage() throws Exception {
        // A wrong password reaches onFailedResult as a SpiceException, and the toast shows the
        // server's message.
        assertTrue(run(new SessionLoginRequest("carer", "wrong")) instanceof SpiceException);
        assertEquals("Wrong login or password", ShadowToast.getTextOfLatestToast());
        // An unknown token fails the same way, this time with the server's "Unauthorized" message.
        assertTrue(run(new AccountInfoRequest("stale-token")) instanceof SpiceException);
        assertEquals("Unauthorized", ShadowToast.getTextOfLatestToast());
    }
}
