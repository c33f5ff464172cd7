package org.vallerix.vallerix;

import com.velocitypowered.proxy.ConsoleProxy;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plug-in as the stand-in proxy loads it; its messages and log go to the captured output. */
class VallerixTest {
    @TempDir
    Path temp;
    private Path data;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;

    @BeforeEach
    void setUp() throws Exception {
        data = temp.resolve("plugins/vallerix");
        PrintStream captured = new PrintStream(output, true, UTF_8);
        System.setOut(captured);
        System.setErr(captured);
    }

    @AfterEach
    void tearDown() {
        System.setOut(stdout);
        System.setErr(stderr);
    }

    private String output() {
        return output.toString(UTF_8);
    }

    private Map<String, Object> load(String file) throws Exception {
        return new Yaml().load(Files.readString(data.resolve(file)));
    }

    @Test
    void startUpCreatesTheFilesAndRegistersCloudBan() throws Exception {
        ConsoleProxy proxy = new ConsoleProxy(data);
        assertTrue(load("config.yml").get("token").toString().matches("Java[A-Za-z0-9]{28}"));
        assertEquals("联合封禁 >>> ", load("config.yml").get("消息前缀"));
        assertTrue(load("config.yml").containsKey("提示"));
        assertEquals(Map.of("玩家数据", Map.of()), load("playerdata.yml"));
        assertTrue(output().contains("ValleRix 插件已成功加载!"));
        proxy.handle("cloudban");
        assertTrue(output().contains("联合封禁 >>> 用法: /cloudban <玩家名> <原因>\n"));
    }
}
