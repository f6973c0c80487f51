/*
 * Each test scans a code, queues the server's answers, opens the screens the cashier starts and
 * compares their text and the requests sent. Answers are written as single-quoted JSON and queued
 * in order, so each scan or click uses up the next answer. Requests are read back in arrival
 * order, which is why tests also take requests they never check.
 */
package com.tellanor.zhihuimendian.activity;

import static com.tellanor.zhihuimendian.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;

/** Member cards, gifts, points, card refusals, vouchers and goods vouchers scanned at the cashier. */
public class CardPayTest extends ScanFlow {

    static String card(String type) {
        // Builds a card payload of the given type with code woo1, in single-quoted form.
        return "{'type':'" + type + "','code':'woo1'}";
    }

    /** The decoded query of the request after the scan's getPayWay. */
    String exchangeQuery() throws Exception {
        // takeRequest waits until a request has arrived and returns requests in arrival order.
        server.takeRequest();
        return server.takeRequest().getRequestUrl().query();
    }

    static String count(Activity card, String typed, int... presses) {
        // With null, the field keeps its current count. Otherwise the typed text is set before the
        // presses, so the screen's limits apply to it first.
        if (typed != null) {
            ((EditText) card.findViewById(R.id.cz_edit)).setText(typed);
        }
        for (int id : presses) {
            card.findViewById(id).performClick();
        }
        // Returns the field as it stands after the presses and any limit the screen applied.
        return text(card, R.id.cz_edit);
    }

    /** Confirms while the server is down (the dialog closes with a toast), then again for the answer. */
    void confirmAfterFailure(Activity screen, String answer) throws Exception {
        ShadowToast.reset();
        // The 500 answers the first confirm and the body answers the second, in queue order.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody(json(answer)));
        screen.findViewById(R.id.btn_sk).performClick();
        assertTrue(TestSupport.idleUntil(() -> "请检查网络!".equals(ShadowToast.getTextOfLatestToast())));
        // The latest dialog must be closed after the failure, so that the screen can be confirmed
        // again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        screen.findViewById(R.id.btn_sk).performClick();
    }

    @Test
    public void timeCardCountStaysWithinWhatIsLeftAndIsRedeemed() throws Exception {
        scan(card("time"), "{'status':'1','type':'time','data':{'name':'洗车卡','timeCard':'5','timeUnit':'次','mcid':'m1',"
                + "'storeId':'s1','cid':'c1','accountId':'a1'}}", "{'status':'1'}");
        Activity card = open(next(cashier));
        assertEquals("|返回|洗车卡|剩余：|5次|1|次|立即核销|返回|", screen(card));
        // The count starts at 1, and two plus presses give 3.
        assertEquals("3", count(card, null, R.id.cz_jia, R.id.cz_jia));
        // The typed 9 is more than the 5 left, and after one plus press the count reads 5.
        assertEquals("5", count(card, "9", R.id.cz_jia));
        // After typing 0, one minus press gives 1, the lowest count allowed.
        assertEquals("1", count(card, "0", R.id.cz_jian));
        // From 1, one plus press gives 2, which is sent as perMoney=2 in the exchange request.
        assertEquals("2", count(card, null, R.id.cz_jia));
        card.findViewById(R.id.btn_sk).performClick();
        assertEquals("|返回|收款成功|支付方式|次卡(洗车卡)|实收金额|2次|返回|", screen(open(next(card))));
        assertEquals("key=v&type=time&mcid=m1&perMoney=2&storeId=s1&waiterId=w7&cid=c1&accountId=a1", exchangeQuery());
    }

    @Test
    public void unlimitedCycleCardTakesUpTo999AndShowsRefusals() throws Exception {
        scan(card("cycle"), "{'status':'1','type':'cycle','data':{'name':'月卡','balance':'3','useLimitTime':'0'}}",
                "{'status':'0','msg':'今日已打卡'}", "{'status':'9','msg':'卡已停用'}");
        Activity card = open(next(cashier));
        assertEquals("|返回|月卡|1|次|立即打卡|返回|", screen(card));
        // With useLimitTime 0, the screen has no remaining line, and typing 1500 is cut to 999.
        assertEquals("999", count(card, "1500"));
        card.findViewById(R.id.btn_sk).performClick();
        // A status 0 answer only shows its msg as a toast and leaves the card screen open.
        assertTrue(TestSupport.idleUntil(() -> "今日已打卡".equals(ShadowToast.getTextOfLatestToast())));
        card.findViewById(R.id.btn_sk).performClick();
        // A status 9 answer opens the result screen with msg as its heading and the count of 999.
        assertEquals("|返回|卡已停用|支付方式|周期卡(月卡)|实收金额|999次|返回|", screen(open(next(card))));
    }

    @Test
    public void giftAndPointsAreExchangedOnConfirm() throws Exception {
        // The columns are card type, data fields, card screen, result screen and exchange query.
        // The gift sends its name as perMoney and the scanned code itself as code.
        String[][] cases = {
            {"GIFT", "'timeCard':'咖啡一杯','mcid':'m1','storeId':'s1'", "|返回|咖啡一杯|确认兑换|返回|", "|返回|收款结果|兑换成功|咖啡一杯||返回|",
                "key=v&type=GIFT&mcid=m1&perMoney=咖啡一杯&code=" + json(card("GIFT")) + "&storeId=s1&waiterId=w7"},
            {"point", "'name':'水杯','point':'50','mcid':'m2','storeId':'s1','goodsId':'g1','goodsNum':'1'",
                "|返回|水杯|50积分|确认兑换|返回|", "|返回|收款结果|兑换成功|水杯|50积分|||返回|",
                "key=v&type=point&storeId=s1&waiterId=w7&mcid=m2&goodsId=g1&goodsNum=1"},
        };
        for (String[] c : cases) {
            scan(card(c[0]), "{'status':'1','type':'" + c[0] + "','data':{" + c[1] + "}}");
            Activity gift = open(next(cashier));
            assertEquals(c[2], screen(gift));
            confirmAfterFailure(gift, "{'status':'1'}");
            assertEquals(c[3], screen(open(next(gift))));
            assertEquals(c[4], exchangeQuery());
            // Takes one more recorded request so that the next case's exchangeQuery reads that
            // case's own requests.
            server.takeRequest();
        }
    }

    @Test
    public void storedValueCardShowsTheServersAmounts() throws Exception {
        scan(card("discount"), "{'status':'1','type':'discount','data':{'money':'45','perMoney':'50','disAndPrice':'9折-省5'}}");
        // The customer pays 45 against 50, and the server's 9折-省5 is shown on two lines, split at
        // the dash.
        assertEquals("|返回|收款成功|支付方式|折扣卡|消费金额|￥50|优惠|9折\n省5|实收金额|￥45|返回|", reached());
    }

    @Test
    public void cardRefusalsOpenTheirScreens() throws Exception {
        scan(card("SHOP"), "{'status':'9','msg':'已过期','type':'SHOP','data':{'perMoney':'80'}}");
        Activity shop = open(next(cashier));
        assertEquals("|返回|80|购物卡已过期|请确认是否兑换|确认使用|返回|", screen(shop));
        confirmAfterFailure(shop, "{'status':'1','data':{'money':'80'}}");
        assertEquals("|返回|收款结果|收款成功|80||收款完成|返回|", screen(open(next(shop))));
        server.takeRequest();
        JSONObject sent = sentJson();
        // The code field holds the scanned payload; it is removed so the remaining fields can be
        // compared as one string.
        assertEquals(json(card("SHOP")), sent.remove("code"));
        // effective 忽略过期 is sent when the expired SHOP card is confirmed anyway.
        assertEquals(json("{'perMoney':'80','storeId':'s1','waiterId':'w7','effective':'忽略过期'}"), sent.toString());
        // The columns are scanned text, answer fields and expected screen. The screen need not
        // repeat msg: 非我店 shows as 非本店, and the 18-digit code with an empty-amount answer gets its
        // own explanation.
        String[][] cases = {
            {card("SHOP"), "'status':'9','msg':'未到时间','type':'SHOP','data':{'perMoney':'80'}", "|返回|80|还没到使用时间，不能使用|请确认是否兑换|返回|"},
            {card("recharge"), "'status':'9','msg':'余额不足','data':{}", "|返回|余额不足|支付方式|充值卡|实收金额|￥50|返回|"},
            {card("SHOP"), "'status':'9','msg':'余额不足','type':'SHOP','data':{'perMoney':'80'}", "|返回|收款失败|80||请更换付款方式|返回|"},
            {card("GIFT"), "'status':'0','msg':'礼品卡已兑换，无法再次兑换','data':{'timeCard':'咖啡一杯'}",
                "|返回|咖啡一杯|礼品卡已兑换，无法再次兑换|返回|"},
            {card("SHOP"), "'status':'0','msg':'本店未开通此功能','type':'module'", "|返回|本店未开通此功能|返回|"},
            {"woo12345", "'status':'0','msg':'非我店的付款码哦'", "|返回|非本店的付款码哦|二维码无法识别\n请扫正确的二维码|返回|"},
            {"280000000000000000", "'status':'0','msg':'输入金额为空'", "|返回|您没有输入收款金额|用户出示的是支付宝付款码\n请返回输入金额重新扫码并收款|返回|"},
        };
        for (String[] c : cases) {
            scan(c[0], "{" + c[1] + "}");
            assertEquals(c[2], reached());
        }
        // An answer that opens no screen shows its msg as a toast.
        scan("woo12345", "{'status':'0','msg':'卡已冻结'}");
        assertTrue(TestSupport.idleUntil(() -> "卡已冻结".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void voucherShowsPaymentOrItsFailure() throws Exception {
        // With rebate 10 and dismoney 0, the discount and saving lines are left out.
        String[][] cases = {
            {"'status':'1','money':'45','mname':'金卡','rebate':'9','dismoney':'5'", "|返回|支付成功|45|元|金卡9折|已节省: 5元|返回|"},
            {"'status':'1','money':'50','mname':'金卡','rebate':'10','dismoney':'0'", "|返回|支付成功|50|元|返回|"},
            {"'status':'0','msg':'卡已冻结'", "|返回|卡已冻结|返回|"},
        };
        for (String[] c : cases) {
            scan("{'type':'xcard','id':'x1'}", "{" + c[0] + "}");
            assertEquals(c[1], reached());
        }
        // Checked once after the loop; every round sends the same body, so the last request stands
        // for all three.
        assertEquals(json("{'type':'xcard','id':'x1','perMoney':'50','storeId':'s1','noAmount':'0.00','waiterId':'w7','payType':'pay'}"),
                sentJson().toString());
    }

    @Test
    public void goodsVoucherIsExchangedOnConfirm() throws Exception {
        // The first answer fills the confirm screen, and the second is the exchange result.
        scan("{'type':'xgoods','id':'g1'}", "{'status':'1','goodsName':'毛巾'}", "{'status':'1','goodsName':'毛巾','money':'5','point':'20'}");
        Activity goods = open(next(cashier));
        assertEquals("|返回|毛巾|确认兑换|", screen(goods));
        goods.findViewById(R.id.xgoods_confirm).performClick();
        // The result screen joins money and point as 5元+20积分.
        assertEquals("|返回|支付成功|毛巾|5元+20积分|节省20元|返回|", screen(open(next(goods))));
        assertEquals("key=v&payType=pay&waiterId=w7&id=g1&type=xgoods&storeId=s1", exchangeQuery());
        scan("{'type':'xgoods','id':'g1'}", "{'status':'0','msg':'已兑完'}");
        assertEquals("|返回|兑换失败|已兑完|返回|", reached());
        // The second answer stops partway through the object, so it can't be parsed and the
        // failure screen opens.
        scan("{'type':'xgoods','id':'g1'}", "{'status':'1','goodsName':'毛巾'}", "{'status':'1','goodsName':");
        goods = open(next(cashier));
        goods.findViewById(R.id.xgoods_confirm).performClick();
        assertEquals("|返回|支付失败|返回|", screen(open(next(goods))));
    }
}
