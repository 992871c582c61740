package cn.zensaro.media.storage;

import static org.junit.Assert.assertEquals;

import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {
    @Test
    public void listOfIdsSurvivesTheRoundTrip() {
        List<Long> ids = Arrays.asList(10001L, 20002L);
        String json = JsonUtils.toJson(ids);
        assertEquals(ids, JsonUtils.fromJsonType(json, new TypeToken<List<Long>>() {
        }));
        assertEquals("v", JsonUtils.parseMap("{\"k\":\"v\"}").get("k"));
    }
}
