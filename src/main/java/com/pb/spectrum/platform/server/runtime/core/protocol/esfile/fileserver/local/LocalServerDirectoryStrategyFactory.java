package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local;

import com.g1.dcg.activity.ActivityLocationStrategyFactory;
import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationProvider;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Concrete factory implementation that returns the desired strategy object to invoke local file server operations, such
 * as directory listing. It is important to note, that mount support can be enabled or disabled on the platform and
 * this factory and its clients will need to be aware of that to properly commingle platform mounts and local OS
 * directories.
 */
public class LocalServerDirectoryStrategyFactory implements ActivityLocationStrategyFactory {

    /**
     * Standard class-level logging infrastructure.
     */
    private static final Log log = LogFactory.getLog(LocalServerDirectoryStrategyFactory.class);

    /**
     * Strategy map to lookup the local server operational object to invoke behavior on according to the context of the
     * request. The key is the enum value (constant) that represents the context and the value is a strategy object that
     * will be invoked to provide the requested file system operation.
     */
    private Map<LocalServerDirectoryRequestEnum, LocalServerDirectoryStrategy> strategyMap;

    /**
     * Local system configuration provider that can interrogate the local server file system for its non-Java properties.
     * This is used to determine whether or not the mounts capability has been enabled to determine the context of the
     * incoming request.
     */
    private LocalSystemConfigurationProvider localSystemConfigurationProvider;

    /**
     * Public setter to allow the dependency to be injected.
     *
     * @param localSystemConfigurationProvider Local system configuration provider that can interrogate the local server
     *                                         file system for its non-Java properties.
     */
    public void setLocalSystemConfigurationProvider(LocalSystemConfigurationProvider localSystemConfigurationProvider) {
        this.localSystemConfigurationProvider = localSystemConfigurationProvider;
    }

    /**
     * Public setter to allow the dependency to be injected.
     *
     * @param strategyMap Strategy map to lookup the local server operational object to invoke behavior on according to
     *                    the context of the request. The key is the enum value (constant) that represents the context
     *                    and the value is a strategy will be invoked to provide the requested file system operation.
     */
    public void setStrategyMap(
        Map<LocalServerDirectoryRequestEnum, LocalServerDirectoryStrategy> strategyMap) {
        this.strategyMap = strategyMap;
    }

    /**
     * Public method to implement the factory method pattern. Given a path representation, this method will return the
     * appropriate strategy to perform a file system operation on the incoming path.
     *
     * @param fileSystemPath The incoming absolute path of the fileSystemPath parameter from the requesting caller.
     * @return Appropriate strategy object based on mount support enabled and the context of the incoming path.
     */
    @Override
    public LocalServerDirectoryStrategy getStrategy(String fileSystemPath) {
        LocalServerDirectoryStrategy defaultStrategy =
            strategyMap.get(LocalServerDirectoryRequestEnum.NO_MOUNT_ROOT_REQUEST);

        LocalServerDirectoryStrategy strategy;
        boolean mountsEnabled = localSystemConfigurationProvider.isMountsEnabled();
        if (!mountsEnabled) {
            strategy = getNoMountsStrategy(fileSystemPath, defaultStrategy);
        } else {
            strategy = getMountsStrategy(fileSystemPath);
        }

        return strategy;
    }

    /**
     * Provide the correct mounts enabled file system access strategy given the incoming path.
     *
     * @param directoryPath The raw incoming directoryPath parameter from the requesting caller.
     * @return Appropriate strategy object based on the incoming path.
     */
    private LocalServerDirectoryStrategy getMountsStrategy(String directoryPath) {
        LocalServerDirectoryStrategy strategy;

        if (!StringUtils.isEmpty(directoryPath) && !directoryPath.equals("/")) {
            // This is a request for a directory underneath the logical mount root.
            // Use the mount non-root strategy.
            strategy = strategyMap.get(LocalServerDirectoryRequestEnum.MOUNT_NON_ROOT_REQUEST);
        } else {
            // This is a request for the mount root directory.
            // Use the mount root strategy.
            strategy = strategyMap.get(LocalServerDirectoryRequestEnum.MOUNT_ROOT_REQUEST);
        }

        return strategy;
    }

    /**
     * Provide the correct no-mounts enabled file system access strategy given the incoming path.
     *
     * @param directoryPath  The raw incoming directoryPath parameter from the requesting caller.
     * @param defaultStrategy The no-mounts root request strategy.
     * @return Appropriate strategy object based on the incoming path.
     */
    private LocalServerDirectoryStrategy getNoMountsStrategy(String directoryPath, LocalServerDirectoryStrategy defaultStrategy) {
        LocalServerDirectoryStrategy strategy;

        if (StringUtils.isEmpty(directoryPath)) {
            strategy = defaultStrategy;
        } else if (directoryPath.startsWith("//"))  {
            // The incoming context is a UNC location to access server resources.
            // Invoke the no mounts UNC path handler.
            strategy = strategyMap.get(LocalServerDirectoryRequestEnum.NO_MOUNT_URN_REQUEST);
        } else {
            // Only remaining non-root request is that for a subsequent sub-directory.
            // Use the no-mount non-root strategy.
            strategy = strategyMap.get(LocalServerDirectoryRequestEnum.NO_MOUNT_NON_ROOT_REQUEST);
        }

        return strategy;
    }
}
